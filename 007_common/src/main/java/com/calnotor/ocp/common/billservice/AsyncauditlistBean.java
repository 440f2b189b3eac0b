/*
 * Holds one record that Spring Data MongoDB maps to the asyncauditlist collection. The record
 * carries ph_key, bill number, module id, status, auditor and auditor name, object name and class,
 * two int counters, two dates, an elapsed value and an error message. Each field has a plain
 * getter and setter that stores its argument unchecked. ph_timestamp and the insert and update
 * hooks are inherited from BillAbstractBean, so running those hooks stamps this record too.
 */
package com.calnotor.ocp.common.billservice;

import java.util.Date;

import org.springframework.data.mongodb.core.mapping.Document;

/*
 * 对应数据集合Asyncauditlist,表名为asyncauditlist
 */
@Document(collection = "asyncauditlist")
public class AsyncauditlistBean extends BillAbstractBean {

	/**
	 * Keeping this value fixed lets previously serialized instances still deserialize after
	 * compatible field changes; altering it breaks them.
	 */
	private static final long serialVersionUID = -238910151366045504L;

	/**
	 * Fields are package-private, so other classes in this package can read and write them
	 * directly, bypassing the accessors.
	 */
	long ph_key;
	String billno;
	String billmoduleid; 
	String execstatus;
	String auditor;
	String auditor_name;
	String billobjectname; 
	String billobjectclass; 
	/**
	 * Unset int and long fields read as 0 and unset Date and String fields read as null, so a
	 * fresh bean reports zero counts rather than missing ones.
	 */
	int execcount;
	int execed;
	Date execsdate;
	Date execedate;
	/**
	 * No unit or derivation is enforced here; whatever the caller passes to setExecelapsed is
	 * stored.
	 */
	long execelapsed;
	String execerrmsg;
	
	public long getPh_key() {
		return ph_key;
	}
	public void setPh_key(long ph_key) {
		this.ph_key = ph_key;
	}
	public String getBillno() {
		return billno;
	}
	public void setBillno(String billno) {
		this.billno = billno;
	}
	public String getBillmoduleid() {
		return billmoduleid;
	}
	public void setBillmoduleid(String billmoduleid) {
		this.billmoduleid = billmoduleid;
	}
	public String getBillobjectname() {
		return billobjectname;
	}
	public void setBillobjectname(String billobjectname) {
		this.billobjectname = billobjectname;
	}
	public String getBillobjectclass() {
		return billobjectclass;
	}
	public void setBillobjectclass(String billobjectclass) {
		this.billobjectclass = billobjectclass;
	}
	public String getExecstatus() {
		return execstatus;
	}
	public void setExecstatus(String execstatus) {
		this.execstatus = execstatus;
	}
	public String getAuditor() {
		return auditor;
	}
	public void setAuditor(String auditor) {
		this.auditor = auditor;
	}
	public String getAuditor_name() {
		return auditor_name;
	}
	public void setAuditor_name(String auditor_name) {
		this.auditor_name = auditor_name;
	}
	public int getExeccount() {
		return execcount;
	}
	public void setExeccount(int execcount) {
		this.execcount = execcount;
	}
	public int getExeced() {
		return execed;
	}
	public void setExeced(int execed) {
		this.execed = execed;
	}
	public Date getExecsdate() {
		return execsdate;
	}
	public void setExecsdate(Date execsdate) {
		this.execsdate = execsdate;
	}
	public Date getExecedate() {
		return execedate;
	}
	public void setExecedate(Date execedate) {
		this.execedate = execedate;
	}
	public long getExecelapsed() {
		return execelapsed;
	}
	public void setExecelapsed(long execelapsed) {
		this.execelapsed = execelapsed;
	}
	public String getExecerrmsg() {
		return execerrmsg;
	}
	/**
	 * Null and empty strings are stored as given.
	 */
	public void setExecerrmsg(String execerrmsg) {
		this.execerrmsg = execerrmsg;
	}
}
