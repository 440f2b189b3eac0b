/*
 * Models one split configuration document stored in the MongoDB collection "splitconfig" through
 * Spring Data's Document mapping, with a plain getter and setter for each field. Besides the
 * stored values, it derives a market key from the entity id and the shop code.
 */
package com.calnotor.ocp.common.slice.entity;

import java.util.Date;

import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "splitconfig")
public class SplitConfigBean {
	
	/**
	 * Primitive like spId and splitYear, so an unset value reads 0, not null.
	 */
	private long ent_id;
	
	// 拆分配置ID
	private int spId;

	// 拆分配置编码
	private String splitCode;

	// 门店编码
	private String shopCode;

	// 拆分配置业务年份
	private int splitYear;

	// 备注
	private String note;

	// 多语言
	private String lang;

	// 创建人
	private String creator;

	// 创建日期
	private Date createDate;

	// 修改人
	private String modifier;

	// 更新日期
	private Date updateDate;
	
	public int getSpId() {
		return spId;
	}

	public String getSplitCode() {
		return splitCode;
	}

	public String getShopCode() {
		return shopCode;
	}

	public int getSplitYear() {
		return splitYear;
	}

	public String getNote() {
		return note;
	}

	public String getLang() {
		return lang;
	}

	public String getCreator() {
		return creator;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public String getModifier() {
		return modifier;
	}

	public Date getUpdateDate() {
		return updateDate;
	}

	public void setSpId(int spId) {
		this.spId = spId;
	}

	public void setSplitCode(String splitCode) {
		this.splitCode = splitCode;
	}

	public void setShopCode(String shopCode) {
		this.shopCode = shopCode;
	}

	public void setSplitYear(int splitYear) {
		this.splitYear = splitYear;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public void setModifier(String modifier) {
		this.modifier = modifier;
	}

	public void setUpdateDate(Date updateDate) {
		this.updateDate = updateDate;
	}

	public long getEnt_id() {
		return ent_id;
	}

	public void setEnt_id(long ent_id) {
		this.ent_id = ent_id;
	}

	/**
	 * Builds the key by joining the entity id and shop code with a dash; for ent_id 1001 and
	 * shopCode S01 it returns 1001-S01, and a null shop code gives 1001- with the trailing dash
	 * kept.
	 */
	public String getEntMarket() {
		return String.valueOf(getEnt_id()).concat("-").concat(getShopCode() == null ? "" : getShopCode());
	}

}
