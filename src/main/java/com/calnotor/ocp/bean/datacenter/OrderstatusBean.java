/*
 * Maps one order's invoice status to the data_center_orderstatus collection through Spring Data
 * MongoDB. Unlike the delay and history beans it carries no order payload, only the keys, tmdd,
 * srctmdd and the status code.
 */
package com.calnotor.ocp.bean.datacenter;

import java.util.Date;

import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "data_center_orderstatus")
public class OrderstatusBean implements Cloneable {
	private long ent_id; // 集团号
	private String billno;
	private Date sale_day;
	/**
	 * The status is held as a String, so compare it against "0", "1" and so on, not against int
	 * values.
	 */
	private String invoice_status;// 0:未处理，1:无需开票，2:已开票，3:已经冲红，4:已冲红待重开(废弃)，5:已设置不开票6:暂不开票
	private long tmdd;
	private long srctmdd; // 原小票的时间戳
 
	public long getEnt_id() {
		return ent_id;
	}

	public void setEnt_id(long ent_id) {
		this.ent_id = ent_id;
	}

	public String getBillno() {
		return billno;
	}

	public void setBillno(String billno) {
		this.billno = billno;
	}

	public Date getSale_day() {
		return sale_day;
	}

	public void setSale_day(Date sale_day) {
		this.sale_day = sale_day;
	}

	public String getInvoice_status() {
		return invoice_status;
	}

	public void setInvoice_status(String invoice_status) {
		this.invoice_status = invoice_status;
	}


	public long getTmdd() {
		return tmdd;
	}

	public void setTmdd(long tmdd) {
		this.tmdd = tmdd;
	}

	public long getSrctmdd() {
		return srctmdd;
	}

	public void setSrctmdd(long srctmdd) {
		this.srctmdd = srctmdd;
	}

	/**
	 * Makes a shallow copy that shares sale_day. The method is protected and typed Object, so
	 * callers in this package or in subclasses must cast the result, and null is not expected
	 * because the class implements Cloneable.
	 */
	@Override
	protected Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			return null;
		}
	}

}
