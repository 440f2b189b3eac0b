/*
 * Holds one sales-order header. It is stored in the MongoDB saleorders collection and passed
 * through order, payment and return handling. Fields without an annotation, or with only
 * validation annotations, are written to the collection. Fields marked with Spring Data's
 * @Transient exist only on the in-memory object: the detail, payment, additional-info and
 * coupon-gain lists, plus the limit, subsidy-cache, mode and refund working values. Accessors are
 * plain reads and writes, except setConsumers_data, which also fills consumers_type from the
 * member map it receives.
 */
package com.calnotor.ocp.biz.entity.order;

import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotNull;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection="saleorders")
public class OrderMainBean extends OrderBasicBean implements Serializable {
	
	/**
	 * Changing this value makes orders that were Java-serialized earlier fail to deserialize into
	 * this class.
	 */
	private static final long serialVersionUID = 1L;
		
		@NotEmpty
		String billno ;                         //订单号
	
		@NotEmpty
		String channel ;                        //渠道
	
		@NotEmpty
		String market ;                         //门店
	
		@NotEmpty
		String term_no ;                        //终端号
		
		/**
		 * Only non-null is required; no past or future range is checked on the date.
		 */
		@NotNull
		Date sale_date ;                        //订单日期

		@Min(1)
		long term_invoiceno ;                   //终端发票号
		
		@NotEmpty
		String invoice_type ;                   //发票类型 
		
		String invoice_status ;                 //回传发票状态
		
		/**
		 * Stored separately from invoice_status, and nothing in this class copies one into the
		 * other. Callers must set last_invoice_status themselves before they overwrite
		 * invoice_status.
		 */
		String last_invoice_status ;            //上次回传发票状态
		
		String send_status ;                    //配送状态
		
		String term_operator ;                  //收银员
		
		String grant_cardno ;                   //执行终端号
		
		String consumers_id ;                   //手机号
		
		/**
		 * Besides its own setter, this field is overwritten by setConsumers_data whenever the
		 * supplied map has a consumers_type key, so whichever of the two calls runs last decides
		 * the value.
		 */
		String consumers_type;                  //会员性质,例如普通/VIP
		
		String consumers_cardno ;               //会员卡号
		
		/**
		 * Amounts in this class are held as double, so sums and equality checks on them are
		 * subject to binary rounding; for example, 0.1 + 0.2 does not equal 0.3 exactly.
		 */
		double freight ;                        //运费

		double freight_fact;                    //实际运费
		
		double ought_pay ;                      //销售金额

		double fact_pay ;                       //实付金额
		
		double change_pay ;                     //找零金额
		
		/**
		 * Worked example of the formula: 500 points earned today against an actual payment of 4.50
		 * gives 500 - 450 = 50.
		 */
		double sswr_overage ;                   //自增金额  = 今日积分 - 实付金额*100
		
		double fact_overage ;                   //会员积分
		
		String mana_unit ;                      //员工编号
		
		String keyno ;                   	//序列号
		
		@Transient
		double ought_total ;                 //应收总额 = 营业金额 + 运费 Transient商城使用
		
		@Transient
		double ought_discount;               //应付折扣额，交款时传入，创建卖券付款结果使用
		
		@Transient
		double remain_pay ;                  //待支付金额
		
		@Transient
		double fact_return ;                 //退款金额
		
		String receive_province;             //收件人省份
		
		String receive_city;                 //收件人城市

		String receive_address;              //收件人地址
		
		String receive_person;               //收件人
		
		String receive_dist;                 //收件人电话/手机		
		
		String codpay;                       //货到付款
		
		String original_billno;              //原单据单号
		
		String exchange_salebillno;          //兑换单号,创建订单时传,获取卡券条码使用
		
		/**
		 * Neither mode is stored, so a reloaded return order has no mode until one is set again.
		 */
		@Transient		
		String original_mode ;               //原始退货模式     0 有小票模式  1 无小票换货   2 无小票折现
		
		@Transient		
		String return_mode ;                 //退货模式         0 有小票模式  1 无小票换货   2 无小票折现
		
		@Transient
		String pop_describe;                 //pop描述 
		
		/**
		 * The detail, payment, additional and coupon lists have no initializer and are not stored,
		 * so they are null on a new or reloaded order until assigned. Callers must check for null
		 * before iterating them.
		 */
		@Transient		
		List<OrderSellDetailBean>  sell_details  ;   // 销售明细
		
		@Transient		
		List<OrderSellPayBean>  sell_payments ;      // 销售付款明细		

		@Transient		
		List<OrderAdditionalBean> sell_additional;   // 附加信息列表
		
		@Transient
		List<OrderCopGainsBean>   coupon_gains;      // 店铺补贴
		
		@Transient
		int cache_total;                             //主单的检验和，用于计算检验和，不落地
		
		/**
		 * The step codes are plain strings. The step is not stored, so return progress exists only
		 * on the live object.
		 */
		@Transient
		String order_status;                         //退货步骤  1 验证已过 2 给出退款方案 3 支付成功 4 退货成功 5 支付中 9 支付失败
		
		@Transient
		String work_no;                             //工单号
		
		@Transient
		String work_billid;                         //评价单
		
		@Transient
		String haveprocess;                         //是否处理
		
		/**
		 * setConsumers_data keeps the caller's map itself rather than a copy. Later edits to that
		 * map are visible here but do not refresh consumers_type.
		 */
		@Transient
		Map<String,Object> consumers_data;          //会员原始信息，可在FUNCBEIN中修改
		
		@Transient
		Map<String,String> limit_events;            //商品编码列表中有咨询限购or警示，则该Map非空
		
		/**
		 * A primitive boolean, so it reads false until set; it is read through
		 * isLimit_onlyinmarket.
		 */
		@Transient
		boolean limit_onlyinmarket;					//促销限购，控制是否走超市会员限购路路线
		
		@Transient
		String limit_affirm;                        //商品编码列表中有招商限购，则该字段非空
		
		@Transient
		List<String> gainnopays;                   //补贴数据删除前的不允许为空检查
		
		/**
		 * gainsmany and gainsmany_back are independent maps. This class never copies one into the
		 * other, so the backup holds only what a caller explicitly puts there.
		 */
		@Transient
		Map<String,Double> gainsmany;              //运行中促销补贴缓存
		
		@Transient
		Map<String,Double> gainsmany_back;         //补贴删除前缓存
		
		@Transient
		String oconsumers_id;                      //当同时传了primeID和consumers_id时，需要使用原始primeID会员计费时
		
		/**
		 * refund, deduct and compensate are primitive doubles with no initializer and are not
		 * stored, so they read 0 on a reloaded order until a caller sets them.
		 */
		@Transient
		double   refund;  							//退款补差运算扣款后，退款额
		
		@Transient
		double   deduct ;  							//需要进行扣款时，传递此参数进行退款使用
		
		@Transient
		double   compensate ;  						//扣款补差运算扣款后，退款额

		/**
		 * The accessors below read and write fields directly, with no validation or copying. Lists
		 * and maps are returned and stored by reference, so changes a caller makes to them change
		 * this order.
		 */
		public String getBillno() {
			return billno;
		}

		public void setBillno(String billno) {
			this.billno = billno;
		}

		public String getChannel() {
			return channel;
		}

		public void setChannel(String channel) {
			this.channel = channel;
		}

		public String getMarket() {
			return market;
		}

		public void setMarket(String market) {
			this.market = market;
		}

		public String getTerm_no() {
			return term_no;
		}

		public void setTerm_no(String term_no) {
			this.term_no = term_no;
		}

		public Date getSale_date() {
			return sale_date;
		}

		public void setSale_date(Date sale_date) {
			this.sale_date = sale_date;
		}

		public long getTerm_invoiceno() {
			return term_invoiceno;
		}

		public void setTerm_invoiceno(long term_invoiceno) {
			this.term_invoiceno = term_invoiceno;
		}

		
		public String getTerm_operator() {
			return term_operator;
		}

		public void setTerm_operator(String term_operator) {
			this.term_operator = term_operator;
		}

		public String getInvoice_type() {
			return invoice_type;
		}

		public void setInvoice_type(String invoice_type) {
			this.invoice_type = invoice_type;
		}


		public String getConsumers_id() {
			return consumers_id;
		}

		public void setConsumers_id(String consumers_id) {
			this.consumers_id = consumers_id;
		}

		public String getConsumers_cardno() {
			return consumers_cardno;
		}

		public void setConsumers_cardno(String consumers_cardno) {
			this.consumers_cardno = consumers_cardno;
		}

		public double getFreight() {
			return freight;
		}

		public void setFreight(double freight) {
			this.freight = freight;
		}

		public double getFreight_fact() {
			return freight_fact;
		}

		public void setFreight_fact(double freight_fact) {
			this.freight_fact = freight_fact;
		}

		public double getOught_pay() {
			return ought_pay;
		}

		public void setOught_pay(double ought_pay) {
			this.ought_pay = ought_pay;
		}

		public double getFact_pay() {
			return fact_pay;
		}

		public void setFact_pay(double fact_pay) {
			this.fact_pay = fact_pay;
		}

		public double getChange_pay() {
			return change_pay;
		}

		public void setChange_pay(double change_pay) {
			this.change_pay = change_pay;
		}

		
		public String getReceive_province() {
			return receive_province;
		}

		public void setReceive_province(String receive_province) {
			this.receive_province = receive_province;
		}

		public String getReceive_city() {
			return receive_city;
		}

		public void setReceive_city(String receive_city) {
			this.receive_city = receive_city;
		}

		public String getReceive_address() {
			return receive_address;
		}

		public void setReceive_address(String receive_address) {
			this.receive_address = receive_address;
		}

		public String getReceive_person() {
			return receive_person;
		}

		public void setReceive_person(String receive_person) {
			this.receive_person = receive_person;
		}

		public List<OrderSellDetailBean> getSell_details() {
			return sell_details;
		}

		public void setSell_details(List<OrderSellDetailBean> sell_details) {
			this.sell_details = sell_details;
		}

		public List<OrderSellPayBean> getSell_payments() {
			return sell_payments;
		}

		public void setSell_payments(List<OrderSellPayBean> sell_payments) {
			this.sell_payments = sell_payments;
		}

		public String getGrant_cardno() {
			return grant_cardno;
		}

		public void setGrant_cardno(String grant_cardno) {
			this.grant_cardno = grant_cardno;
		}

		public String getReceive_dist() {
			return receive_dist;
		}

		public void setReceive_dist(String receive_dist) {
			this.receive_dist = receive_dist;
		}

		public double getRemain_pay() {
			return remain_pay;
		}

		public void setRemain_pay(double remain_pay) {
			this.remain_pay = remain_pay;
		}
		
		public Map<String,Object> getConsumers_data() {
		  return consumers_data;
		}

		/**
		 * Stores the map reference, then copies the map's consumers_type entry into the
		 * consumers_type field. The copy happens only when the map is non-null and contains the
		 * key; a null map or a missing key leaves any earlier consumers_type in place. Example: a
		 * map holding consumers_type VIP sets the field to VIP, and a later setConsumers_type call
		 * replaces that value.
		 */
		public void setConsumers_data(Map<String,Object> consumers_data) {
		  this.consumers_data = consumers_data;
		  if(consumers_data != null && consumers_data.containsKey("consumers_type"))
		  {
			  // A key present with a null value sets consumers_type to null. A value that is not a
			  // String throws ClassCastException.
			  this.consumers_type = (String)consumers_data.get("consumers_type");
		  }			  
		}

		public double getOught_total() {
			return ought_total;
		}

		public void setOught_total(double ought_total) {
			this.ought_total = ought_total;
		}

		public double getFact_overage() {
			return fact_overage;
		}

		public void setFact_overage(double fact_overage) {
			this.fact_overage = fact_overage;
		}

		public String getInvoice_status() {
			return invoice_status;
		}

		public void setInvoice_status(String invoice_status) {
			this.invoice_status = invoice_status;
		}

		public String getOriginal_billno() {
			return original_billno;
		}

		public void setOriginal_billno(String original_billno) {
			this.original_billno = original_billno;
		}

		public double getSswr_overage() {
			return sswr_overage;
		}

		public void setSswr_overage(double sswr_overage) {
			this.sswr_overage = sswr_overage;
		}

		public Map<String, String> getLimit_events() {
			return limit_events;
		}

		public void setLimit_events(Map<String, String> limit_events) {
			this.limit_events = limit_events;
		}

		public List<String> getGainnopays() {
			return gainnopays;
		}

		public void setGainnopays(List<String> gainnopays) {
			this.gainnopays = gainnopays;
		}

		public String getCodpay() {
			return codpay;
		}

		public void setCodpay(String codpay) {
			this.codpay = codpay;
		}

		public String getOrder_status() {
			return order_status;
		}

		public void setOrder_status(String order_status) {
			this.order_status = order_status;
		}

		public String getLast_invoice_status() {
			return last_invoice_status;
		}

		public void setLast_invoice_status(String last_invoice_status) {
			this.last_invoice_status = last_invoice_status;
		}

		public String getConsumers_type() {
			return consumers_type;
		}

		public void setConsumers_type(String consumers_type) {
			this.consumers_type = consumers_type;
		}

		public String getExchange_salebillno() {
			return exchange_salebillno;
		}

		public void setExchange_salebillno(String exchange_salebillno) {
			this.exchange_salebillno = exchange_salebillno;
		}

		public String getLimit_affirm() {
			return limit_affirm;
		}

		public void setLimit_affirm(String limit_affirm) {
			this.limit_affirm = limit_affirm;
		}
		
		public String getWork_no() {
			return work_no;
		}

		public void setWork_no(String work_no) {
			this.work_no = work_no;
		}

		public String getWork_billid() {
			return work_billid;
		}

		public void setWork_billid(String work_billid) {
			this.work_billid = work_billid;
		}

		public Map<String, Double> getGainsmany() {
			return gainsmany;
		}

		public void setGainsmany(Map<String, Double> gainsmany) {
			this.gainsmany = gainsmany;
		}

		public Map<String, Double> getGainsmany_back() {
			return gainsmany_back;
		}

		public void setGainsmany_back(Map<String, Double> gainsmany_back) {
			this.gainsmany_back = gainsmany_back;
		}

		public String getHaveprocess() {
			return haveprocess;
		}

		public void setHaveprocess(String haveprocess) {
			this.haveprocess = haveprocess;
		}

		public double getOught_discount() {
			return ought_discount;
		}

		public void setOught_discount(double ought_discount) {
			this.ought_discount = ought_discount;
		}

		public String getSend_status() {
			return send_status;
		}

		public void setSend_status(String send_status) {
			this.send_status = send_status;
		}

		public String getOriginal_mode() {
			return original_mode;
		}

		public void setOriginal_mode(String original_mode) {
			this.original_mode = original_mode;
		}

		public double getFact_return() {
			return fact_return;
		}

		public void setFact_return(double fact_return) {
			this.fact_return = fact_return;
		}

		public boolean isLimit_onlyinmarket() {
			return limit_onlyinmarket;
		}

		public void setLimit_onlyinmarket(boolean limit_onlyinmarket) {
			this.limit_onlyinmarket = limit_onlyinmarket;
		}	
		
		public List<OrderAdditionalBean> getSell_additional() {
			return sell_additional;
		}

		public void setSell_additional(List<OrderAdditionalBean> sell_additional) {
			this.sell_additional = sell_additional;
		}

		public String getPop_describe() {
			return pop_describe;
		}

		public void setPop_describe(String pop_describe) {
			this.pop_describe = pop_describe;
		}
		
		public int getCache_total() {
			return cache_total;
		}

		public void setCache_total(int cache_total) {
			this.cache_total = cache_total;
		}

		public List<OrderCopGainsBean> getCoupon_gains() {
			return coupon_gains;
		}

		public void setCoupon_gains(List<OrderCopGainsBean> coupon_gains) {
			this.coupon_gains = coupon_gains;
		}

		public String getReturn_mode() {
			return return_mode;
		}

		public void setReturn_mode(String return_mode) {
			this.return_mode = return_mode;
		}
		
		public String getMana_unit() {
			return mana_unit;
		}

		public void setMana_unit(String mana_unit) {
			this.mana_unit = mana_unit;
		}
		
		public String getKeyno() {
			return keyno;
		}

		public void setKeyno(String keyno) {
			this.keyno = keyno;
		}

		public String getOconsumers_id() {
			return oconsumers_id;
		}

		public void setOconsumers_id(String oconsumers_id) {
			this.oconsumers_id = oconsumers_id;
		}

		public double getRefund() {
			return refund;
		}

		public void setRefund(double refund) {
			this.refund = refund;
		}

		public double getDeduct() {
			return deduct;
		}

		public void setDeduct(double deduct) {
			this.deduct = deduct;
		}

		public double getCompensate() {
			return compensate;
		}

		public void setCompensate(double compensate) {
			this.compensate = compensate;
		}		
		
}
