/*
 * Rewrites a parsed INSERT so that rows aimed at a configured table carry a partition value, then
 * prints the statement back to SQL and swaps it into the intercepted MyBatis call. The lowercased
 * table name picks the partition column from the collection map. The value comes from the
 * organization map keyed by partionKey, or else from sliceKey. The column is overwritten where
 * present and appended otherwise, and the new MappedStatement replaces the first invocation
 * argument so the executor runs the rewritten text.
 */
package com.calnotor.ocp.common.slice.filter;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.druid.sql.ast.statement.SQLInsertStatement;
import com.alibaba.druid.sql.dialect.mysql.visitor.MySqlOutputVisitor;
import com.alibaba.druid.sql.dialect.oracle.visitor.OracleOutputVisitor;
import com.alibaba.druid.sql.visitor.SQLASTOutputVisitor;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.filter.FtSqlSource;

import java.util.List;

import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.SqlSource;
import org.apache.ibatis.plugin.Invocation;
import org.slf4j.Logger;
import org.springframework.util.StringUtils;

/**
 * insert切换包装
 *
 */
public class CollectionInsertWrapper extends CollectionUpdateWrapper {

    @Override
    protected void onInsertStatement(Logger logger, JSONObject logJson, Invocation invocation, MappedStatement mappedStatement, BoundSql boundSql, SQLStatement stmt, String partionKey, String sliceKey) throws Throwable {
        SQLInsertStatement insertStmt = (SQLInsertStatement)stmt;
        String collectionName = insertStmt.getTableName().getSimpleName();
        String organizationCode =partionKey;
        // Tables missing from the collection map skip the rewrite but are still reprinted and
        // swapped in below.
        if(getCollectionMap().keySet().contains(collectionName.toLowerCase())){
            String fieldName=getCollectionMap().get(collectionName.toLowerCase());
            String partionCode=null;
            if (getOrganizationMap().containsKey(organizationCode)) {
                // The value is wrapped in single quotes and emitted as an identifier name, so it
                // prints as a string literal; for example a mapped code X becomes 'X'.
                partionCode = String.format("'%1$s'", getOrganizationMap().get(organizationCode));
            }else {
                partionCode = String.format("'%1$s'", sliceKey);
            }
            if(!StringUtils.isEmpty(partionCode)){
                List fields=insertStmt.getColumns();
                List<SQLInsertStatement.ValuesClause> valueList=insertStmt.getValuesList();
                boolean found=false;
                int fndIndex=0;
                //判断表语句中是否包含字段
                for(int i=0;i<fields.size();i++){
                    SQLExpr field=(SQLExpr)fields.get(i);
                    if(fieldName.equalsIgnoreCase(field.toString())){
                        found=true;
                        fndIndex= i;
                    }
                }
                if(found) {
                    for(int i=0;i<valueList.size();i++){
                        SQLInsertStatement.ValuesClause dataRow=valueList.get(i);
                        // Replaces the existing value at the column's position in every VALUES
                        // row.
                        dataRow.getValues().set(fndIndex,new SQLIdentifierExpr(partionCode));
                    }
                } else {
                    // Appending the column and one value per row at the end keeps each row's
                    // values aligned with the column list.
                    fields.add(new SQLIdentifierExpr(fieldName));
                    if (insertStmt.getQuery() != null) {
                        // insert ... select: 分区值加在查询列上
                        insertStmt.getQuery().getFirstQueryBlock().addSelectItem(new SQLIdentifierExpr(partionCode));
                    }
                    for(int i=0;i<valueList.size();i++){
                        SQLInsertStatement.ValuesClause dataRow=valueList.get(i);
                        dataRow.getValues().add(new SQLIdentifierExpr(partionCode));
                    }
                }
            }
        }
        StringBuilder newSql = new StringBuilder();
        SQLASTOutputVisitor outputVisitor =null;
        // Only mysql and oracle are accepted; any other type throws before the invocation is
        // touched.
        if (getDbType().equals("mysql")){
            outputVisitor = new MySqlOutputVisitor(newSql);
        }
        else if (getDbType().equals("oracle")){
            outputVisitor = new OracleOutputVisitor(newSql);
        }
        else {
            throw new Exception("未识别的dbType");
        }
        outputVisitor.visit(insertStmt);
        outputVisitor.println();
        outputVisitor.endVisit(insertStmt);
        SqlSource sqlSource = new FtSqlSource(mappedStatement.getConfiguration(), newSql.toString(),boundSql);
        MappedStatement newMs = copyFromMappedStatement(mappedStatement, sqlSource);
        invocation.getArgs()[0] = newMs;

        logJson.put("newSql",newSql.toString());
        // Newlines are removed so the debug entry stays on one line.
        logger.debug(String.format("newSQL --->%1$s", newSql.toString().replaceAll("[\\n]","")));
    }

}
