package com.calnotor.omd.storage.parser;

import com.calnotor.omd.storage.parser.QueryExtractor.DBTYPE;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bson.Document;

/**
 * 把一个文档(列 -> 值)翻译为 insert 语句;值为null的列不写入(取表的默认值)
 */
public class QueryInsertExtractor {

    private final String   tableName;
    private final Document document;

    public QueryInsertExtractor(String tableName, Document document) {
        this.tableName = tableName;
        this.document = document;
    }

    public String getQueryForSQL(DBTYPE dbtype) {
        List<String> cols = new ArrayList<String>();
        List<String> vals = new ArrayList<String>();
        for (Map.Entry<String, Object> entry : document.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            cols.add(QueryExtractor.column(entry.getKey(), dbtype));
            vals.add(QueryExtractor.toSQLValue(entry.getValue(), dbtype));
        }
        if (cols.isEmpty()) {
            throw new IllegalArgumentException("nothing to insert into " + tableName);
        }
        return "insert into " + tableName + " (" + String.join(",", cols) + ") values ("
                + String.join(",", vals) + ")";
    }
}
