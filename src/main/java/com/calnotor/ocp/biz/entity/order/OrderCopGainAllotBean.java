/*
 * Records one coupon gained on a sale bill and allotted to a goods row, saved in the
 * saleordergaincoupon collection. A record is located by billno, seqno and rowno. It names the
 * event and policy behind the coupon, its group, type, name, class and account, and the allotted
 * amount. Fields marked @Transient exist only on the Java object and are skipped when Spring Data
 * writes the document, while the inherited base fields are stored.
 */
package com.calnotor.ocp.biz.entity.order;

import java.io.Serializable;
import java.util.Date;

import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "saleordergaincoupon")
public class OrderCopGainAllotBean extends OrderBasicBean implements Serializable, Cloneable {

	private static final long serialVersionUID = -7742952587216882404L;
	
	long seqno;
	String billno;
	int rowno;
	long event_id;
	long policy_id;
	String coupon_group;
	String coupon_type;
	String coupon_name;
	String coupon_class;
	String coupon_account;
	double amount;
	/**
	 * policy_group, flag, deduct_money and payscopejf below are never saved, so a record read back
	 * from MongoDB has them as null or zero.
	 */
	@Transient
	String policy_group;
	@Transient
	String flag;
	@Transient
	double deduct_money;
	@Transient
	int payscopejf;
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
	 * rowno is written here but read through getGoodsRow, so tools that pair accessors by name see
	 * no readable rowno property.
	 */
	public void setRowno(int goodsrow){
		this.rowno = goodsrow;
	}
	
	public int getGoodsRow() {
		return this.rowno;
	}
	
	/**
	 * Makes a shallow copy via Object.clone, so the copy shares sale_date with the source. Null is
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

	public String getPolicy_group() {
		return policy_group;
	}

	public void setPolicy_group(String policy_group) {
		this.policy_group = policy_group;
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

	public String getCoupon_account() {
		return coupon_account;
	}

	public void setCoupon_account(String coupon_account) {
		this.coupon_account = coupon_account;
	}

	public String getCoupon_name() {
		return coupon_name;
	}

	public void setCoupon_name(String coupon_name) {
		this.coupon_name = coupon_name;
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

	public void setFlag(String flag) {
		this.flag = flag;
	}
	
	public String getFlag() {
		return this.flag;
	}

	public double getDeduct_money() {
		return deduct_money;
	}

	public void setDeduct_money(double deduct_money) {
		this.deduct_money = deduct_money;
	}

	public void setPayscopejf(int payscopejf) {
		this.payscopejf = payscopejf;
	}

	public int getPayscopejf() {
		return this.payscopejf;
	}

}
