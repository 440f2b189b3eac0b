/*
 * Holds one supplementary row of a sale bill, saved in the saleorderadd MongoDB collection. A row
 * is placed by billno, rowno and seqno, and carries an addkey, three text slots, three numeric
 * slots, a memo and the sale market and date. The base fields and ent_id are inherited from
 * OrderBasicBean, and clone gives a shallow copy of one row.
 */
package com.calnotor.ocp.biz.entity.order;

import java.io.Serializable;
import java.util.Date;

import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "saleorderadd")
public class OrderAdditionalBean extends OrderBasicBean implements Serializable, Cloneable {

	private static final long serialVersionUID = 3337844654837540283L;
	
	long seqno;
	String billno;
	int rowno;
	/**
	 * Bean Validation reports a violation when addkey is null or an empty string, but only when a
	 * validator is run on this object.
	 */
	@NotEmpty
	String addkey;
	String cstr1;
	String cstr2;
	String cstr3;
	double nnum1;
	double nnum2;
	double nnum3;
	String memo;
	String sale_market;
	Date   sale_date;
	
	public void setSeqno(long seqno){
		this.seqno = seqno;
	}
	
	public long getSeqno(){
		return seqno;
	}
	
	public void setBillno(String billno){
		this.billno = billno;
	}
	
	public String getBillno(){
		return billno;
	}
	
	/**
	 * Object.clone copies every field, inherited ones too, so the copy shares the same Date object
	 * as the source; replace sale_date on the copy rather than changing it in place. Null is
	 * returned only if the class stops implementing Cloneable.
	 */
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public String getAddkey() {
		return addkey;
	}

	public void setAddkey(String addkey) {
		this.addkey = addkey;
	}
	
	public String getCstr1() {
		return cstr1;
	}

	public void setCstr1(String cstr1) {
		this.cstr1 = cstr1;
	}
	
	public String getCstr2() {
		return cstr2;
	}

	public void setCstr2(String cstr2) {
		this.cstr2 = cstr2;
	}
	
	public String getCstr3() {
		return cstr3;
	}

	public void setCstr3(String cstr3) {
		this.cstr3 = cstr3;
	}
	
	public double getNnum1() {
		return nnum1;
	}

	public void setNnum1(double nnum1) {
		this.nnum1 = nnum1;
	}
  
	public double getNnum2() {
		return nnum2;
	}

	public void setNnum2(double nnum2) {
		this.nnum2 = nnum2;
	}
	
	public double getNnum3() {
		return nnum3;
	}

	public void setNnum3(double nnum3) {
		this.nnum3 = nnum3;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}
	
	public int getRowno(){
		return rowno;
	}
	
	public void setRowno(int rowno) {
		this.rowno = rowno;
	}
	
	public String getSale_market() {
		return sale_market;
	}

	public void setSale_market(String sale_market) {
		this.sale_market = sale_market;
	}

	public Date getSale_date() {
		return sale_date;
	}

	public void setSale_date(Date sale_date) {
		this.sale_date = sale_date;
	}

}
