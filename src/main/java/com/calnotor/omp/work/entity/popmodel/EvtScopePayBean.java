/*
 * Holds one payment-scope row for a coupon event in the m$eventscopepay collection. pay_mode
 * selects the kind of scope, pay_type and pay_code name the payment, and the crd_ fields describe
 * where a coupon number is taken from. Values are stored and returned exactly as set, with no
 * validation across fields.
 */
package com.calnotor.omp.work.entity.popmodel;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * 营销管理-卷版-付款范围定义（优惠券）
 * 
 *
 */
@Document(collection = "m$eventscopepay")
public class EvtScopePayBean extends EvtBaseBean {

	private static final long serialVersionUID = 8179010233525486797L;
	// 行ID
	long seqno;
	// 母活动流水
	long evt_id;
	// 集团代码
	String corp_id;
	// 活动流程号
	long evt_scd;
	// A=所有付款方式 | C=POP范围模式 | H=Y预收引用 | E=电子券
	String pay_mode;
	// pay付款方式 |VIPC折扣珠 | COUP折扣券 | GETC跳码 | YFKZ绿色通道
	String pay_type;
	// 付款代码(m会员|p卷版)
	String pay_code;
	// m会员范围=空|值班=
	// 00-00-00=集团所有机构除中心外
	// 00-00-计划编号=按普惠发放的机构
	// 00-00-99=中心参与
	String cop_type;
	// 1=同|2=或
	String joinmode;
	// 付款名称
	String pay_name;
	// 电子券取号位置
	int crd_location;
	// 电子券取号长度
	int crd_length;
	// 电子券取号开始
	String crd_begin;
	// 电子券取号结束
	String crd_end;
	// 描述说明
	String memo;

	public long getSeqno() {
		return this.seqno;
	}

	public void setSeqno(long seqno) {
		this.seqno = seqno;
	}

	public long getEvt_id() {
		return evt_id;
	}

	public void setEvt_id(long evt_id) {
		this.evt_id = evt_id;
	}

	public String getCorp_id() {
		return this.corp_id;
	}

	public void setCorp_id(String corp_id) {
		this.corp_id = corp_id;
	}

	public long getEvt_scd() {
		return evt_scd;
	}

	public void setEvt_scd(long evt_scd) {
		this.evt_scd = evt_scd;
	}

	public String getPay_mode() {
		return this.pay_mode;
	}

	/**
	 * pay_mode is stored as given; a value outside A, C, H and E is not rejected here.
	 */
	public void setPay_mode(String pay_mode) {
		this.pay_mode = pay_mode;
	}

	public String getPay_type() {
		return this.pay_type;
	}

	public void setPay_type(String pay_type) {
		this.pay_type = pay_type;
	}

	public String getPay_code() {
		return this.pay_code;
	}

	public void setPay_code(String pay_code) {
		this.pay_code = pay_code;
	}

	public String getCop_type() {
		return this.cop_type;
	}

	/**
	 * cop_type joins its parts with dashes, as in 00-00-99; it is held as one string and not split
	 * here.
	 */
	public void setCop_type(String cop_type) {
		this.cop_type = cop_type;
	}

	public String getJoinmode() {
		return this.joinmode;
	}

	public void setJoinmode(String joinmode) {
		this.joinmode = joinmode;
	}

	public int getCrd_location() {
		return crd_location;
	}

	/**
	 * Location and length are plain ints that default to 0 and have no bounds check, so location
	 * plus length may run past the end of a coupon number without any error at this level.
	 */
	public void setCrd_location(int crd_location) {
		this.crd_location = crd_location;
	}

	public int getCrd_length() {
		return crd_length;
	}

	public void setCrd_length(int crd_length) {
		this.crd_length = crd_length;
	}

	public String getCrd_begin() {
		return this.crd_begin;
	}

	/**
	 * crd_begin and crd_end are strings, so whether begin comes before end, and whether they
	 * compare lexically or numerically, is left to the code that reads them.
	 */
	public void setCrd_begin(String crd_begin) {
		this.crd_begin = crd_begin;
	}

	public String getCrd_end() {
		return this.crd_end;
	}

	public void setCrd_end(String crd_end) {
		this.crd_end = crd_end;
	}

	public String getMemo() {
		return this.memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public String getPay_name() {
		return pay_name;
	}

	public void setPay_name(String pay_name) {
		this.pay_name = pay_name;
	}

}
