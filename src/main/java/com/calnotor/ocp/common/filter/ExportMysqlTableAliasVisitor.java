/*
 * Rewrites table references in a parsed MySQL statement so that each table matching a data-range
 * rule becomes a filtered subquery that keeps the original name as its alias. The rules live in a
 * static ThreadLocal. A caller must call set on the same thread before the AST is visited, because
 * getNewTable reads the list without a null check. remove clears the list afterwards.
 */
package com.calnotor.ocp.common.filter;

import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;
import com.alibaba.druid.sql.dialect.mysql.visitor.MySqlASTVisitorAdapter;
import com.calnotor.ocp.common.entity.OperSearchRuleDecBean;

import java.util.List;

import org.springframework.util.StringUtils;

public class ExportMysqlTableAliasVisitor extends MySqlASTVisitorAdapter
{

    /**
     * Static but thread-scoped, so concurrent statements on different threads each see only their
     * own rule list.
     */
    private static ThreadLocal datarange=new ThreadLocal();
    public void set(List<OperSearchRuleDecBean> ruleList)
    {
        datarange.set(ruleList);
    }

    public void remove()
    {
        datarange.remove();
    }

    @Override
	public boolean visit(SQLExprTableSource x)
    {
    	// The alias wins; with no alias the raw table text, such as "hr.emp", is used as the name.
    	String name=StringUtils.isEmpty(x.getAlias())?x.getExpr().toString():x.getAlias();
        // This is the alias given to the inner table of each generated subquery, so returning here
        // keeps that table from being wrapped a second time.
        if ("_datarangetmptable".equals(name))
            return true;
    	String newtable =getNewTable(x.getExpr().toString().toLowerCase());
        if (!StringUtils.isEmpty(newtable))
        {
        	SQLExpr sql=SQLUtils.toSQLExpr(newtable);
            x.setExpr(sql);
            // The old reference name becomes the alias so outer column qualifiers still resolve;
            // for "hr.emp" with no alias, the alias becomes "emp".
            if(name.contains(".")) {
            	String[] t=name.split("\\.");
            	if(t.length>1) {
            		x.setAlias(t[1]);
            	}
            }else {
            	x.setAlias(name);
            }
        }
        return true;
    }
    
    /**
     * 表名替换
     * @param oldtable
     */
    private String getNewTable(String oldtable)
    {
    	// An empty result tells visit to leave the table unchanged.
    	StringBuilder newtable=new StringBuilder();
        List<OperSearchRuleDecBean> ruleList = (List<OperSearchRuleDecBean>) datarange.get();
    	for(int i=0;i<ruleList.size();i++)
    	{
    		String osrowner=ruleList.get(i).getOsrowner();
    		String osrtabname=ruleList.get(i).getOsrtabname();
    		String tablename=osrowner.toLowerCase()+ "."+osrtabname.toLowerCase();
    		Boolean flag=false;
    		// A qualified reference must match owner and table together, while a bare one matches
    		// on the table name alone; both sides are lowercased.
    		if(oldtable.contains(".")) {
        		if(tablename.equals(oldtable)) {
        			flag=true;
        		}
        	}else {
        		if(osrtabname.toLowerCase().equals(oldtable)) {
        			flag=true;
        		}
        	}
    		// The first matching rule decides, even when its rule text is empty and nothing is
    		// produced. For example, owner HR, table EMP and rule dept=1 with oldtable "emp" give
    		// "(select * from hr.emp _datarangetmptable where dept=1)".
    		if(flag)
    		{
    			String osrrule=ruleList.get(i).getOsrrule();
    			if(!StringUtils.isEmpty(osrrule))
    	        {
    				newtable.append("(select * from ");
					newtable.append(tablename+" _datarangetmptable");
    	        	newtable.append(" where ");
    	        	newtable.append(osrrule).append(")");
    	        }
    			break;
    		}
    	}
        return newtable.toString();
    }
}
