/*
 * Records one used-coupon line of a sale bill, saved in the saleorderusecoupon collection. Each
 * record holds a goods row number and a payment row number with pay_code, the coupon group and
 * type, amount next to oriamount, cash_cost and the event and policy ids. coupon_class, scale and
 * flag are @Transient: they are set on the Java object, skipped on save, and null or zero after a
 * read. clone gives a shallow copy.
 */
package com.calnotor.ocp.biz.entity.order;

import java.io.Serializable;
import java.util.Date;

import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "saleorderusecoupon")
public class OrderCopUsesAllotBean extends OrderBasicBean implements Serializable, Cloneable {

	private static final long serialVersionUID = -5579234162442644449L;
	
	long seqno;
	String billno;
	int rowno;
	int pay_rowno;
	String coupon_group;
	String coupon_type;
	double amount;
	double oriamount;
	long event_id;
	long policy_id;
	String pay_code;
	String khflag;
	/**
	 * rownoid is its own string field; this class never builds it from rowno or pay_rowno.
	 */
	String rownoid;
	@Transient
	String coupon_class;
	@Transient
	double scale;
	/**
	 * cash_cost sits among transient fields but is itself stored.
	 */
	double cash_cost;
	@Transient
	String flag;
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
	 * The row number is written as rowno but read through getGoodsrow, with a lower-case r unlike
	 * getGoodsRow in the gain allot bean. Tools that pair accessors by name therefore see no
	 * readable rowno property.
	 */
	public void setRowno(int rowno){
		this.rowno = rowno;
	}
	
	public int getGoodsrow() {
		return rowno;
	}
	
	/**
	 * Makes a shallow copy via Object.clone, so sale_date is shared with the source. Null is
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

	public int getPay_rowno() {
		return pay_rowno;
	}

	public void setPay_rowno(int pay_rowno) {
		this.pay_rowno = pay_rowno;
	}

	public String getCoupon_group() {
		return coupon_group;
	}

	public void setCoupon_group(String coupon_group) {
		this.coupon_group = coupon_group;
	}

	public String getCoupon_type() {
		return coupon_type;
	}

	public void setCoupon_type(String coupon_type) {
		this.coupon_type = coupon_type;
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}
	
	public String getKhflag() {
		return khflag;
	}

	public void setKhflag(String khflag) {
		this.khflag = khflag;
	}

	public String getPay_code() {
		return pay_code;
	}

	public void setPay_code(String pay_code) {
		this.pay_code = pay_code;
	}

	public double getOriamount() {
		return oriamount;
	}

	public void setOriamount(double oriamount) {
		this.oriamount = oriamount;
	}

	public long getEvent_id() {
		return event_id;
	}

	public void setEvent_id(long event_id) {
		this.event_id = event_id;
	}

	public long getPolicy_id() {
		return policy_id;
	}

	public void setPolicy_id(long policy_id) {
		this.policy_id = policy_id;
	}

	public String getCoupon_class() {
		return coupon_class;
	}

	public void setCoupon_class(String coupon_class) {
		this.coupon_class = coupon_class;
	}

	public double getScale() {
		return scale;
	}

	public void setScale(double scale) {
		this.scale = scale;
	}

	public String getRownoid() {
		return rownoid;
	}

	public void setRownoid(String rownoid) {
		this.rownoid = rownoid;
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

	public double getCash_cost() {
		return cash_cost;
	}

	public void setCash_cost(double cash_cost) {
		this.cash_cost = cash_cost;
	}

	public String getFlag() {
		return flag;
	}

	public void setFlag(String flag) {
		this.flag = flag;
	}
	
}
