/*
 * Carries the parameters of one print request as a mutable bean: entity id, module id, bill
 * number, query method, template id, dictionary code and data, output file path, ds and query
 * data. Each constructor fills a different subset of fields and leaves the rest null, so callers
 * complete the object through setters before handing it on.
 */
package com.calnotor.ocp.common.print;

public class PrintCtx {

	/**
	 * Primitive, so it reads 0 until setEnt_id is called; no constructor sets it.
	 */
	private long ent_id ;
	private String billmoduleid ;
	private String billno ;
	private String query_method ;
	private String temp_id ;
	private String dict_code ;
	private String dict_data ;
	
	private String out_file_path ;
	private String ds ;
	
	private String querydata ;
	
	public PrintCtx() {
		
	}
	
	/**
	 * Sets only billmoduleid; billno, query_method and the other strings stay null.
	 */
	public PrintCtx(String billmoduleid) {
		this.billmoduleid = billmoduleid;
	}
	
	/**
	 * Sets billno and query_method only; billmoduleid and the remaining fields stay null.
	 */
	public PrintCtx(String billno, String query_method) {
		this.billno = billno;
		this.query_method = query_method;
	}
	
	public long getEnt_id() {
		return ent_id;
	}
	
	public void setEnt_id(long ent_id) {
		this.ent_id = ent_id;
	}
	
	public String getBillmoduleid() {
		return billmoduleid;
	}
	
	public void setBillmoduleid(String billmoduleid) {
		this.billmoduleid = billmoduleid;
	}
	
	public String getBillno() {
		return billno;
	}
	
	public void setBillno(String billno) {
		this.billno = billno;
	}
	
	public String getQuery_method() {
		return query_method;
	}
	
	public void setQuery_method(String query_method) {
		this.query_method = query_method;
	}
	
	public String getTemp_id() {
		return temp_id;
	}
	
	public void setTemp_id(String temp_id) {
		this.temp_id = temp_id;
	}
	
	public String getDict_code() {
		return dict_code;
	}
	
	public void setDict_code(String dict_code) {
		this.dict_code = dict_code;
	}
	
	public String getDict_data() {
		return dict_data;
	}
	
	public void setDict_data(String dict_data) {
		this.dict_data = dict_data;
	}
	
	public String getOut_file_path() {
		return out_file_path;
	}
	
	public void setOut_file_path(String out_file_path) {
		this.out_file_path = out_file_path;
	}
	
	public String getDs() {
		return ds;
	}
	
	public void setDs(String ds) {
		this.ds = ds;
	}
	
	public String getQuerydata() {
		return querydata;
	}
	
	public void setQuerydata(String querydata) {
		this.querydata = querydata;
	}
}
