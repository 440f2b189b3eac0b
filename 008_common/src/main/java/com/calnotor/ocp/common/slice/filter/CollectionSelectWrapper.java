/*
 * Takes a parsed SELECT, logs information gathered from its query, prints it back to SQL in the
 * configured dialect and replaces the intercepted MyBatis statement with a copy built on that SQL.
 * Union queries and single query blocks go to separate helpers, whose results are logged under
 * result. The rebuilt BoundSql is then written back into the invocation arguments so the executor
 * sees matching SQL and parameters.
 */
package com.calnotor.ocp.common.slice.filter;

import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.statement.SQLSelectQueryBlock;
import com.alibaba.druid.sql.ast.statement.SQLSelectStatement;
import com.alibaba.druid.sql.ast.statement.SQLUnionQuery;
import com.alibaba.druid.sql.dialect.mysql.visitor.MySqlOutputVisitor;
import com.alibaba.druid.sql.dialect.oracle.visitor.OracleOutputVisitor;
import com.alibaba.druid.sql.visitor.SQLASTOutputVisitor;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.filter.FtSqlSource;

import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.SqlSource;
import org.apache.ibatis.plugin.Invocation;
import org.slf4j.Logger;

/**
 * select切换包装
 *
 */
public class CollectionSelectWrapper extends CollectionSliceWrapper {


    @Override
    protected void onSelectStatement(Logger logger, String sqlStatement, JSONObject logJson, Invocation invocation, MappedStatement mappedStatement, BoundSql boundSql, SQLStatement stmt, ExecutorCallback callback) throws Throwable {
        SQLSelectStatement selectStmt = (SQLSelectStatement)stmt;  
        logJson.put("selectSql",sqlStatement);  
        if(selectStmt.getSelect().getQuery() instanceof SQLUnionQuery){
            // The union helper is given a starting value of 1 and the callback; within this
            // method, what either helper returns is only stored in the log object.
            logJson.put("result",getUnionSqlInfo((SQLUnionQuery)selectStmt.getSelect().getQuery(),1,callback));
        }else{
            logJson.put("result",getSqlInfo((SQLSelectQueryBlock)selectStmt.getSelect().getQuery(),callback));
        }
        StringBuilder newSql = new StringBuilder();
        SQLASTOutputVisitor outputVisitor =null;
        if (getDbType().equals("mysql")){
            outputVisitor = new MySqlOutputVisitor(newSql);
        }
        else if (getDbType().equals("oracle")){
            outputVisitor = new OracleOutputVisitor(newSql);
        }
        else {
            throw new Exception("未识别的dbType");
        }
        // The text is printed from the same AST the helpers received, so anything they changed in
        // it appears in newSql.
        outputVisitor.visit(selectStmt);
        outputVisitor.println();  
        outputVisitor.endVisit(selectStmt);
        SqlSource sqlSource = new FtSqlSource(mappedStatement.getConfiguration(), newSql.toString(),boundSql);
        MappedStatement newMs = copyFromMappedStatement(mappedStatement, sqlSource);
        invocation.getArgs()[0] = newMs;
        logJson.put("newSql",newSql.toString());  

        Object parameter = null;  
        //获取参数  
        if (invocation.getArgs().length > 1) {  
            parameter = invocation.getArgs()[PARAMETER_INDEX];  
        }  
        //获取绑定sql  
        BoundSql newBoundSql = newMs.getBoundSql(parameter);
        // With six arguments the call also carries a BoundSql, which still holds the old SQL and
        // must be replaced alongside the statement.
        if (invocation.getArgs().length == 6) {
            invocation.getArgs()[MAPPED_STATEMENT_INDEX] = newMs;
            /**
             * 修改过了以前的parameterObject记得跟新,不然数据库字段没有一一对应
             */
            invocation.getArgs()[BOUNDSQL_INDEX] = newBoundSql;
        }  
        // When the parameter's string form matches the original SQL, ignoring case, it is swapped
        // for the new SQL.
        if(parameter != null && sqlStatement.equalsIgnoreCase(parameter.toString())){ 
            invocation.getArgs()[PARAMETER_INDEX] = newBoundSql.getSql();  
        }  
        
        logJson.put("newSql",newSql.toString());  
        String newStatement=newBoundSql.getSql();
        String message=String.format("newSQL --->%1$s--->Params:%2$s--->Thread:%3$s",
        					newStatement.replaceAll("[\\s]+"," "),
        					parameter==null? "<none>" : JSON.toJSONString(parameter),"");
        sliceFilterLog(message);
    }

}
