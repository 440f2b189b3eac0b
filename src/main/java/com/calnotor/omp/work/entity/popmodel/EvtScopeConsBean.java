/*
 * Holds one condition row of a promotion, which Spring Data MongoDB stores in the m$eventscopecons
 * collection. Each row is tied to an event through evt_id and evt_scd, cons_mode picks which kind
 * of target cons_id names, and cons_grp and cons_rak carry the condition text. Every setter
 * assigns its value as given with no check, so keeping cons_mode and cons_id consistent, and the
 * string formats valid, is left to whoever fills and reads these rows.
 */
package com.calnotor.omp.work.entity.popmodel;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * 促销会员关系实体类 1.M会员付款关系：对会员模块的调用，所有POPM策略的关系对应信息 2.W 工卡关系：对工卡模块的调用，P积分促销，所有POPW策略的关系对应信息 3.Q券关系：对电子券模块的调用，POPQ券，所有POPW策略的关系信息 4.Y云赠券关系，所有POPP预存，所有POPZ赠券，所有POPY云赠券策略的关系信息，直接或者指向工卡或者电子券
 *
 */
@Document(collection = "m$eventscopecons")
public class EvtScopeConsBean extends EvtBaseBean {

	private static final long serialVersionUID = -4150499870165171038L;
	// 行ID
	long seqno;
	/**
	 * No field has a mapping annotation, so each field name is the document key, and renaming a
	 * field stops it from loading out of documents saved under the old name. A primitive long
	 * missing from a stored document keeps its default of 0, so 0 here cannot be told apart from
	 * an absent value.
	 */
	long evt_id;
	// 集团代码
	String corp_id;
	// 活动流程号
	long evt_scd;
	// C会员；W工卡；Q券；Y云赠券
	String cons_mode;
	// 对应付款方式|积分号|券号编号|云赠券政策
	String cons_id;
	// 条件串，条件串用_分组，每组格式(参与资格_会员信息_参与子资格_门店编号_柜组编号_品牌编号_品类编号|类别标签|)
	// 1. (空_等级范围为1,5_空_门店编号_空_空_空_空)
	// 1. (空_空_积分范围为1,500_门店编号_空_空_空_空)
	// 1. (空_等级为5_空_门店编号_空_空_空_空)
	String cons_grp;
	// 续加标识串(如会员生日月份为本月，月份("00"--本月---"01-12"12个月)&1,)
	// UpgradeRangeCheckList(给一个对象的多组范围)
	String cons_rak;
	// 同组条件标示，1=等级区间，这一组是一个条件，不能单独拿出来构成参与活动资格
	String joinmode;
	// M非绑定匹配方式
	String bd_match_mode;
	// 绑定开始日期
	String bd_stadate;
	// 绑定结束日期
	String bd_enddate;
	// 绑定天数
	int bd_days;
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

	public String getCons_mode() {
		return this.cons_mode;
	}

	public void setCons_mode(String cons_mode) {
		this.cons_mode = cons_mode;
	}

	public String getCons_id() {
		return this.cons_id;
	}

	public void setCons_id(String cons_id) {
		this.cons_id = cons_id;
	}

	public String getCons_rak() {
		return this.cons_rak;
	}

	public void setCons_rak(String cons_rak) {
		this.cons_rak = cons_rak;
	}

	public String getCons_grp() {
		return this.cons_grp;
	}

	/**
	 * The underscore-separated groups are not split or checked here; the string is stored and
	 * returned whole.
	 */
	public void setCons_grp(String cons_grp) {
		this.cons_grp = cons_grp;
	}

	public String getJoinmode() {
		return joinmode;
	}

	public void setJoinmode(String joinmode) {
		this.joinmode = joinmode;
	}

	public String getBd_match_mode() {
		return bd_match_mode;
	}

	public void setBd_match_mode(String bd_match_mode) {
		this.bd_match_mode = bd_match_mode;
	}

	public String getBd_stadate() {
		return bd_stadate;
	}

	/**
	 * Dates are kept as plain strings, and nothing here parses or orders them, so bd_stadate
	 * falling before bd_enddate is not checked.
	 */
	public void setBd_stadate(String bd_stadate) {
		this.bd_stadate = bd_stadate;
	}

	public String getBd_enddate() {
		return bd_enddate;
	}

	public void setBd_enddate(String bd_enddate) {
		this.bd_enddate = bd_enddate;
	}

	public int getBd_days() {
		return bd_days;
	}

	/**
	 * bd_days is an int, so a document lacking it reads back as 0 days.
	 */
	public void setBd_days(int bd_days) {
		this.bd_days = bd_days;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

}
