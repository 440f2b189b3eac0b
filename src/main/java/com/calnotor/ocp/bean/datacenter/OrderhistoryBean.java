/*
 * Maps one order record to the data_center_orderhistory collection through Spring Data MongoDB. It
 * has the same core fields as OrderdelayBean (ent_id, billno, invoice_status, the byte payload,
 * sale_day and tmdd) but no msgkey or num.
 */
package com.calnotor.ocp.bean.datacenter;

import java.util.Date;

import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "data_center_orderhistory")
public class OrderhistoryBean implements Cloneable {
	private long ent_id; 
	private String billno;
	private String invoice_status;
	private byte[] orders;
	private Date sale_day;
	private long tmdd;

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

	public String getInvoice_status() {
		return invoice_status;
	}

	public void setInvoice_status(String invoice_status) {
		this.invoice_status = invoice_status;
	}
 
	public byte[] getOrders() {
		return orders;
	}

	public void setOrders(byte[] orders) {
		this.orders = orders;
	}

	public long getTmdd() {
		return tmdd;
	}

	public void setTmdd(long tmdd) {
		this.tmdd = tmdd;
	}

	public Date getSale_day() {
		return sale_day;
	}

	public void setSale_day(Date sale_day) {
		this.sale_day = sale_day;
	}

	/**
	 * The method is public and uses a covariant return type, so any caller gets an
	 * OrderhistoryBean without casting. The copy is shallow, so it shares the orders array and the
	 * sale_day Date with the source.
	 */
	@Override
	public OrderhistoryBean clone() {
		try {
			return (OrderhistoryBean) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return null;
	}

}
