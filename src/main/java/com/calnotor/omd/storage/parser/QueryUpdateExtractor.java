package com.calnotor.omd.storage.parser;

import com.calnotor.omd.storage.parser.QueryExtractor.DBTYPE;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

/**
 * 把 Query + Update 翻译为 update 语句: $set -> f = v, $inc -> f = f + n, $unset -> f = null
 */
public class QueryUpdateExtractor extends QueryExtractor {

    private final Update update;

    public QueryUpdateExtractor(String tableName, Query query, Update update) {
        super(tableName, query);
        this.update = update;
    }

    @Override
    public String getQueryForSQL(DBTYPE dbtype) {
        List<String> sets = new ArrayList<String>();
        Document doc = update.getUpdateObject();
        for (Map.Entry<String, Object> entry : doc.entrySet()) {
            String op = entry.getKey();
            Map<?, ?> fields = (Map<?, ?>) entry.getValue();
            for (Map.Entry<?, ?> f : fields.entrySet()) {
                String col = QueryExtractor.column(String.valueOf(f.getKey()), dbtype);
                switch (op) {
                    case "$set":
                        sets.add(col + " = " + toSQLValue(f.getValue(), dbtype));
                        break;
                    case "$inc":
                        sets.add(col + " = " + col + " + " + toSQLValue(f.getValue(), dbtype));
                        break;
                    case "$unset":
                        sets.add(col + " = null");
                        break;
                    default:
                        throw new UnsupportedOperationException("unsupported update operator " + op);
                }
            }
        }
        if (sets.isEmpty()) {
            throw new IllegalArgumentException("nothing to update in " + tableName);
        }
        StringBuilder sql = new StringBuilder();
        sql.append("update ").append(tableName).append(" set ").append(String.join(",", sets));
        String where = getWhereForSQL(dbtype);
        if (!where.isEmpty()) {
            sql.append(" where ").append(where);
        }
        return sql.toString();
    }
}
