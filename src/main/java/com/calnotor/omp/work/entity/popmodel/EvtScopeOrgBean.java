/*
 * Holds one organisation-scope row for a coupon event in the m$eventscopeorg collection, naming
 * the channel, city or province a promotion applies to. org_mode says which kind of code the row
 * uses. Each setter assigns its own field independently, so nothing here keeps org_mode and the
 * filled code fields in step.
 */
package com.calnotor.omp.work.entity.popmodel;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * 营销管理-卷版-组织范围定义（优惠券）
 * 
 *
 */
@Document(collection = "m$eventscopeorg")
public class EvtScopeOrgBean extends EvtBaseBean {

	private static final long serialVersionUID = -3707591768009718811L;
	// 行ID
	long seqno;
	// 母活动ID
	long evt_id;
	// 集团代码
	String corp_id;
	// 活动流程号
	long evt_scd;
	// 1=渠道代码 | 2=城市代码 | 3=省份代码
	String org_mode;
	// 渠道代码
	String org_code;
	// 渠道代码
	String chl_code;
	// 城市代码
	String city_code;
	// 省份代码
	String prov_code;
	// 1=同 | 2=或
	String joinmode;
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

	public String getOrg_mode() {
		return this.org_mode;
	}

	/**
	 * Any string is accepted; a value outside the listed 1, 2 and 3 is stored unchanged.
	 */
	public void setOrg_mode(String org_mode) {
		this.org_mode = org_mode;
	}

	public String getChl_code() {
		return chl_code;
	}

	public void setChl_code(String chl_code) {
		this.chl_code = chl_code;
	}

	public String getOrg_code() {
		return this.org_code;
	}

	public void setOrg_code(String org_code) {
		this.org_code = org_code;
	}

	public String getJoinmode() {
		return joinmode;
	}

	/**
	 * joinmode is kept as text, so a reader must compare it against "1" or "2" as strings, not as
	 * numbers.
	 */
	public void setJoinmode(String joinmode) {
		this.joinmode = joinmode;
	}

	public String getMemo() {
		return this.memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public String getCity_code() {
		return city_code;
	}

	public void setCity_code(String city_code) {
		this.city_code = city_code;
	}

	public String getProv_code() {
		return prov_code;
	}

	public void setProv_code(String prov_code) {
		this.prov_code = prov_code;
	}

}
