/*
 * Serializable holder pairing a table name with a where-filter expression; UserService returns
 * lists of these as data-permission ranges, and the class only stores and returns the two strings.
 */
package com.calnotor.ocp.user;

import java.io.Serializable;

public class DataRange implements Serializable
{
	/**
	 * A fixed version ID lets serialized instances still deserialize after compatible edits to
	 * this class.
	 */
	private static final long serialVersionUID = 2107000322641464073L;

	/**
	 * 表名
	 */
	private String tablename;

	/**
	 * where过滤表达式
	 */
	private String wherestr;

	public String getTablename() 
	{
		return tablename;
	}

	public void setTablename(String tablename)
	{
		this.tablename = tablename;
	}

	public String getWherestr() 
	{
		return wherestr;
	}

	public void setWherestr(String wherestr) 
	{
		this.wherestr = wherestr;
	}
}
