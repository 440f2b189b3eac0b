/*
 * Holds one payment line of a sales order, stored in the MongoDB saleorderpay collection and
 * identified by billno, rowno and seqno. The persisted fields record the tender codes, amounts,
 * coupon identifiers and the original sale's market and date. The @Transient fields carry
 * per-request working values such as the refundable amount, coupon limits, the mutex cache and
 * allocation flags, none of which survive a save and reload. clone returns a copy of the line; the
 * other methods are plain accessors.
 */
package com.calnotor.ocp.biz.entity.order;

import com.alibaba.fastjson.JSONArray;

import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotNull;

import java.io.Serializable;
import java.util.Date;

import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection="saleorderpay")
public class OrderSellPayBean extends OrderBasicBean implements Serializable,Cloneable {
	private static final long serialVersionUID = 3337844654837540283L;
	
	    /**
	     * seqno and billno carry no validation constraint, so a line can pass validation before it
	     * is attached to an order number.
	     */
	    long seqno;
	    
	    String billno ;
	

	    @Min(1)
		int rowno ;
	

	    @NotEmpty
		String flag ;
	

	    @NotEmpty
		String paytype ;
			
		@NotEmpty
		String paycode ;
			
		String payname ;
		
		String coptype;

		String payno ;
		
		String paymemo ;
		
		double rate ;

		/**
		 * Not stored, so the account number must be supplied again on each request that needs it.
		 */
		@Transient
		String payaccountno ;
		
		@NotNull
		double amount ;

		@NotNull
		double money ;
		
		double overage ;

		/**
		 * Not stored; a reloaded line reads 0 here until the refundable amount is set again.
		 */
		@Transient
		double overpay;             //可退款额
		
		String consumers_id;         //pay使用CONSUMERS_ID
		
		String coupon_group;         //卷组号
		
		String coupon_event_scd;     //优惠券催化促销SCD
		
		long coupon_event_id;        //优惠券ID
		
		long coupon_policy_id;       //优惠券策略ID
		
		String coupon_is_cash;       //优惠券是否实现抵用
		
		long coupon_trace_seqno;     //优惠券计费轨迹流水号
		
		double coupon_balance;       //优惠券
		
		@Transient
		double remain_charge;        //优惠券额度
		
		/**
		 * Not stored, and held by reference, so a clone shares the same JSONArray instance as the
		 * original line.
		 */
		@Transient
		JSONArray coupon_mutex;      //服务端检查的互斥券缓存
		
		@Transient
		String coupon_pay_token;    //卷标识,暂时不存入数据库
		
		/**
		 * Reads false on a new or reloaded line until a caller sets it.
		 */
		@Transient
		boolean already_allot;      //日志单已经计算过占比
		
		@Transient
		double already_calc;        //优惠券已使用金额
		
		@Transient
		boolean is_scoppay;        //是否中台补缴接口
		
		double cash_cost;         //运行期参数，业务内部使用销售时记录付款实缴多收的金额，冲销时明细返回的金额要减掉该部分
		
		@Transient
		int ori_rowno;         //基准序号
		
		String rownoid;         //行ID
		
		String dxtype;         //短信使用
		
		@Transient
		String original_billno;      //原订单单号，创建退货订单时传
		
		@Transient
		double paymoney;		//原付款明细使用金额,渠道成功,ocp失败补单使用
		
		@Transient
		String cache_couponuse;			//统一编码促销缓存
		
		/**
		 * Worked example of the rule: an outside discount of 5 plus a coupon offset of 3 gives 8,
		 * while a return paid entirely by points gives 0.
		 */
		@Transient
		double  exclusivezk;			//只用于金豆抵扣退货,方案计算时，外部折扣额 + 冲抵券抵扣金额(全部由积分抵扣则为0) 
		
		@Transient
		String batchid;		        //批次
		
		@Transient
		String zero;		        //零售价
		
		String sale_market;		    //原销售门店
		
		/**
		 * Stored as a mutable Date reference. The setter keeps the caller's object, so changing
		 * that Date later changes this line.
		 */
		Date sale_date;		        //原销售日期

		public void setSeqno(long seqno) {
			this.seqno = seqno;
		} 

		public long getSeqno() {
			return seqno;
		}

		public void setBillno(String billno) {
			this.billno = billno ;
		} 

		public String getBillno() {
			return billno;
		}	
		
		/**
		 * This class implements Cloneable, so when no superclass replaces clone, super.clone()
		 * copies every field into a new object. References such as coupon_mutex, sale_date and the
		 * strings are shared, not duplicated, so mutating the copy's JSONArray or Date also
		 * changes the original. If CloneNotSupportedException is still raised, the trace is
		 * printed and null is returned, so callers that cast the result must handle null.
		 */
		@Override
		public Object clone(){
			try{
			   return super.clone();
		    }catch(CloneNotSupportedException e){
			   e.printStackTrace();
			   return null;
		    }
		}  	

		public int getRowno() {
			return rowno;
		}

		public void setRowno(int rowno) {
			this.rowno = rowno;
		}

		public String getFlag() {
			return flag;
		}

		public void setFlag(String flag) {
			this.flag = flag;
		}

		public String getPaytype() {
			return paytype;
		}

		public void setPaytype(String paytype) {
			this.paytype = paytype;
		}

		public String getPaycode() {
			return paycode;
		}

		public void setPaycode(String paycode) {
			this.paycode = paycode;
		}

		public String getPayname() {
			return payname;
		}

		public void setPayname(String payname) {
			this.payname = payname;
		}

		public String getPayno() {
			return payno;
		}

		public void setPayno(String payno) {
			this.payno = payno;
		}

		public String getPaymemo() {
			return paymemo;
		}

		public void setPaymemo(String paymemo) {
			this.paymemo = paymemo;
		}

		public double getRate() {
			return rate;
		}

		public void setRate(double rate) {
			this.rate = rate;
		}

		public double getAmount() {
			return amount;
		}

		public void setAmount(double amount) {
			this.amount = amount;
		}

		public double getMoney() {
			return money;
		}

		public void setMoney(double money) {
			this.money = money;
		}

		public double getOverage() {
			return overage;
		}

		public void setOverage(double overage) {
			this.overage = overage;
		}

		public String getConsumers_id() {
			return consumers_id;
		}

		public void setConsumers_id(String consumers_id) {
			this.consumers_id = consumers_id;
		}

		public String getCoupon_group() {
			return coupon_group;
		}

		public void setCoupon_group(String coupon_group) {
			this.coupon_group = coupon_group;
		}

		public String getCoupon_event_scd() {
			return coupon_event_scd;
		}

		public void setCoupon_event_scd(String coupon_event_scd) {
			this.coupon_event_scd = coupon_event_scd;
		}

		public long getCoupon_event_id() {
			return coupon_event_id;
		}

		public void setCoupon_event_id(long coupon_event_id) {
			this.coupon_event_id = coupon_event_id;
		}

		public long getCoupon_trace_seqno() {
			return coupon_trace_seqno;
		}

		public void setCoupon_trace_seqno(long coupon_trace_seqno) {
			this.coupon_trace_seqno = coupon_trace_seqno;
		}

		public double getCoupon_balance() {
			return coupon_balance;
		}

		public void setCoupon_balance(double coupon_balance) {
			this.coupon_balance = coupon_balance;
		}

		public String getCoptype() {
			return coptype;
		}

		public void setCoptype(String coptype) {
			this.coptype = coptype;
		}

		public long getCoupon_policy_id() {
			return coupon_policy_id;
		}

		public void setCoupon_policy_id(long coupon_policy_id) {
			this.coupon_policy_id = coupon_policy_id;
		}

		public boolean isAlready_allot() {
			return already_allot;
		}

		public void setAlready_allot(boolean already_allot) {
			this.already_allot = already_allot;
		}

		public JSONArray getCoupon_mutex() {
			return coupon_mutex;
		}

		public void setCoupon_mutex(JSONArray coupon_mutex) {
			this.coupon_mutex = coupon_mutex;
		}

		public String getCoupon_pay_token() {
			return coupon_pay_token;
		}

		public void setCoupon_pay_token(String coupon_pay_token) {
			this.coupon_pay_token = coupon_pay_token;
		}

		public double getOverpay() {
			return overpay;
		}

		public void setOverpay(double overpay) {
			this.overpay = overpay;
		}

		public String getCoupon_is_cash() {
			return coupon_is_cash;
		}

		public void setCoupon_is_cash(String coupon_is_cash) {
			this.coupon_is_cash = coupon_is_cash;
		}

		public double getRemain_charge() {
			return remain_charge;
		}

		public void setRemain_charge(double remain_charge) {
			this.remain_charge = remain_charge;
		}

		public double getCash_cost() {
			return cash_cost;
		}

		public void setCash_cost(double cash_cost) {
			this.cash_cost = cash_cost;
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

		public int getOri_rowno() {
			return ori_rowno;
		}

		public void setOri_rowno(int ori_rowno) {
			this.ori_rowno = ori_rowno;
		}

		public String getRownoid() {
			return rownoid;
		}

		public void setRownoid(String rownoid) {
			this.rownoid = rownoid;
		}
		
		/**
		 * The already_calc accessors are spelled getalready_calc and setalready_calc, and callers
		 * must use those exact names.
		 */
		public double getalready_calc() {
			return this.already_calc;
		}

		public void setalready_calc(double already_calc) {
			this.already_calc = already_calc;
		}

		/**
		 * The getter is spelled Getis_scoppay with a capital G, and the setter setis_scoppay; code
		 * calling them must use those exact spellings.
		 */
		public boolean Getis_scoppay() {
			return is_scoppay;
		}

		public void setis_scoppay(boolean is_scoppay) {
			this.is_scoppay = is_scoppay;
		}

		public String getDxtype() {
			return dxtype;
		}

		public void setDxtype(String dxtype) {
			this.dxtype = dxtype;
		}

		public String getOriginal_billno() {
			return original_billno;
		}

		public void setOriginal_billno(String original_billno) {
			this.original_billno = original_billno;
		}

		public double getPaymoney() {
			return paymoney;
		}

		public void setPaymoney(double paymoney) {
			this.paymoney = paymoney;
		}

		public String getPayaccountno() {
			return payaccountno;
		}

		public void setPayaccountno(String payaccountno) {
			this.payaccountno = payaccountno;
		}

		public double getExclusivezk() {
			return exclusivezk;
		}

		public void setExclusivezk(double exclusivezk) {
			this.exclusivezk = exclusivezk;
		}

		public String getBatchid() {
			return batchid;
		}

		public void setBatchid(String batchid) {
			this.batchid = batchid;
		}

		public String getZero() {
			return zero;
		}

		public void setZero(String zero) {
			this.zero = zero;
		}
			
}
