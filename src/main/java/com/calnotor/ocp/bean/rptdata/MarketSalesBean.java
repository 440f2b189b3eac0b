/*
 * Holds one row of the rpt_market_sales collection, mapped by Spring Data MongoDB. Each row holds
 * the keys ent_id, mktid, jygs, sale_day, ctype and invoice_type alongside the amounts sale_money
 * and full_coupon_money and the counts ordsnum and custsnum. toString renders all ten fields.
 */
package com.calnotor.ocp.bean.rptdata;

import java.util.Date;

import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "rpt_market_sales")
public class MarketSalesBean {
	private long ent_id;
	private String mktid;
	private String jygs;
	private Date sale_day;
	private String ctype;
	private float sale_money; 
	private int ordsnum; 
	/**
	 * Only this row type keeps this count. MarketSalesCustBean splits rows by cid instead and has
	 * no such field.
	 */
	private int custsnum;
	private float full_coupon_money;
	private String invoice_type;

	public long getEnt_id() {
		return ent_id;
	}
	public void setEnt_id(long ent_id) {
		this.ent_id = ent_id;
	}
	public String getMktid() {
		return mktid;
	}
	public void setMktid(String mktid) {
		this.mktid = mktid;
	}
	public String getJygs() {
		return jygs;
	}
	public void setJygs(String jygs) {
		this.jygs = jygs;
	}
	public Date getSale_day() {
		return sale_day;
	}
	public void setSale_day(Date sale_day) {
		this.sale_day = sale_day;
	}
	public String getCtype() {
		return ctype;
	}
	public void setCtype(String ctype) {
		this.ctype = ctype;
	}
	
	public float getSale_money() {
		return sale_money;
	}
	public void setSale_money(float sale_money) {
		this.sale_money = sale_money;
	}
	public int getOrdsnum() {
		return ordsnum;
	}
	public void setOrdsnum(int ordsnum) {
		this.ordsnum = ordsnum;
	}
	public float getFull_coupon_money() {
		return full_coupon_money;
	}
	public void setFull_coupon_money(float full_coupon_money) {
		this.full_coupon_money = full_coupon_money;
	}
	public String getInvoice_type() {
		return invoice_type;
	}

	public void setInvoice_type(String invoice_type) {
		this.invoice_type = invoice_type;
	}


	public int getCustsnum() {
		return custsnum;
	}
	public void setCustsnum(int custsnum) {
		this.custsnum = custsnum;
	}
	@Override
	public String toString() {
		return "MarketSalesBean [ent_id=" + ent_id + ", mktid=" + mktid + ", jygs=" + jygs + ", sale_day=" + sale_day
				+ ", ctype=" + ctype + ", sale_money=" + sale_money + ", ordsnum=" + ordsnum + ", custsnum=" + custsnum
				+ ", full_coupon_money=" + full_coupon_money + ", invoice_type=" + invoice_type + "]";
	}
 
	
}
