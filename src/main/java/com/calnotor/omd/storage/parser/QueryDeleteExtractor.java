package com.calnotor.omd.storage.parser;

import org.springframework.data.mongodb.core.query.Query;

/**
 * 把 Query 翻译为 delete 语句
 */
public class QueryDeleteExtractor extends QueryExtractor {

    public QueryDeleteExtractor(String tableName, Query query) {
        super(tableName, query);
    }

    @Override
    public String getQueryForSQL(DBTYPE dbtype) {
        String where = getWhereForSQL(dbtype);
        return "delete from " + tableName + (where.isEmpty() ? "" : " where " + where);
    }
}
