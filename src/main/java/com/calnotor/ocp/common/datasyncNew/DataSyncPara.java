/*
 * Carries the parameters of one data-sync call: an ent_id, a master and sub table, a store, a tmdd
 * and maxtmdd pair, a bill id, and two page number and size pairs. The class only holds values,
 * with a getter and setter for each field.
 */
package com.calnotor.ocp.common.datasyncNew;

public class DataSyncPara {

	/**
	 * Fields are package-private, so classes in the same package can use them directly. Numbers
	 * start at 0 and strings at null until set.
	 */
	long ent_id;
    String mastertable;
    String sub_table;
    String store;
    long tmdd;
    long maxtmdd;
    String billid;
    
    /**
     * No setter checks its value, so zero or negative paging numbers are kept exactly as given.
     */
    int page_no;
    int page_size;
    int sub_pageno;
    int sub_pagesize;
    
	public long getEnt_id() {
		return ent_id;
	}
	public void setEnt_id(long ent_id) {
		this.ent_id = ent_id;
	}
	public String getMastertable() {
		return mastertable;
	}
	public void setMastertable(String mastertable) {
		this.mastertable = mastertable;
	}
	public String getSub_table() {
		return sub_table;
	}
	public void setSub_table(String sub_table) {
		this.sub_table = sub_table;
	}
	public String getStore() {
		return store;
	}
	public void setStore(String store) {
		this.store = store;
	}
	public long getTmdd() {
		return tmdd;
	}
	public void setTmdd(long tmdd) {
		this.tmdd = tmdd;
	}
	public long getMaxtmdd() {
		return maxtmdd;
	}
	public void setMaxtmdd(long maxtmdd) {
		this.maxtmdd = maxtmdd;
	}
	public String getBillid() {
		return billid;
	}
	public void setBillid(String billid) {
		this.billid = billid;
	}
	public int getPage_no() {
		return page_no;
	}
	public void setPage_no(int page_no) {
		this.page_no = page_no;
	}
	public int getPage_size() {
		return page_size;
	}
	public void setPage_size(int page_size) {
		this.page_size = page_size;
	}
	public int getSub_pageno() {
		return sub_pageno;
	}
	public void setSub_pageno(int sub_pageno) {
		this.sub_pageno = sub_pageno;
	}
	public int getSub_pagesize() {
		return sub_pagesize;
	}
	public void setSub_pagesize(int sub_pagesize) {
		this.sub_pagesize = sub_pagesize;
	}
    
   
}
