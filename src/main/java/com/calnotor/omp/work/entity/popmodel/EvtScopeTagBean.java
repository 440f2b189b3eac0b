/*
 * Holds one tag-relation row in the m$tagrely collection, pairing a tag_key with the tag codes in
 * tag_code and the expression in tag_rely. Unlike the other scope beans shown, it declares no
 * seqno, evt_id or evt_scd of its own.
 */
package com.calnotor.omp.work.entity.popmodel;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * 标签关系实体类
 * 
 *
 */
@Document(collection = "m$tagrely")
public class EvtScopeTagBean extends EvtBaseBean {

	private static final long serialVersionUID = -4150499870165171038L;
	// 集团代码
	String corp_id;
	// 标签关系 1_2 表示标签组1和2的关系
	String tag_key;
	// useraccmonth条件使用 存放会员生日 4010|9502
	String ckey;
	// 来源机构
	String org_code;
	// 商品标签 24011500-24083010-25050200-25060001-25090101
	String tag_code;
	// 标签关系 1&(2|3|4)//1&(2&3&4) 括号表示击中关系，表示同级
	String tag_rely;
	// 说明
	String memo;
	// 排序，执行时从小到大
	int noid;

	public String getCorp_id() {
		return this.corp_id;
	}

	public void setCorp_id(String corp_id) {
		this.corp_id = corp_id;
	}

	public String getTag_key() {
		return this.tag_key;
	}

	public void setTag_key(String tag_key) {
		this.tag_key = tag_key;
	}

	public String getCkey() {
		return ckey;
	}

	public void setCkey(String ckey) {
		this.ckey = ckey;
	}

	public String getTag_code() {
		return this.tag_code;
	}

	public void setTag_code(String tag_code) {
		this.tag_code = tag_code;
	}

	public String getTag_rely() {
		return tag_rely;
	}

	/**
	 * tag_rely is kept as raw expression text; no parsing or bracket checking happens in this
	 * class.
	 */
	public void setTag_rely(String tag_rely) {
		this.tag_rely = tag_rely;
	}

	public String getOrg_code() {
		return this.org_code;
	}

	public void setOrg_code(String org_code) {
		this.org_code = org_code;
	}

	public String getMemo() {
		return this.memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public int getNoid() {
		return this.noid;
	}

	/**
	 * noid has no uniqueness check, so two rows may carry the same sort value.
	 */
	public void setNoid(int noid) {
		this.noid = noid;
	}

}
