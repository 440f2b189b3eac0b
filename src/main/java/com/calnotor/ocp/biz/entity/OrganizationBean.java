/*
 * Holds one organization record that Spring Data MongoDB maps to and from the v_organization
 * collection, with plain getters and setters over its fields and no logic of its own. Three fields
 * carry @NotEmpty, which Hibernate Validator enforces only when the bean is validated, and the
 * unique-key list and serial version are exposed through static getters.
 */
package com.calnotor.ocp.biz.entity;

import com.calnotor.ocp.common.entity.AbstractEntityBean;

import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "v_organization")
public class OrganizationBean extends AbstractEntityBean{
	private static final long serialVersionUID = 8276751642705505638L;
	
	/**
	 * A single array element holding both names as one comma-separated string, not two elements;
	 * ent_id is not declared in this class.
	 */
	static final String[] UNIQUE_KEYS = new String[] {"ent_id,code"};
	
	@NotEmpty
	String oid;
	@NotEmpty
	String code;
	@NotEmpty
	String name;
	String parent_id;
	String lastflag;
	String jygs;
	String saleregion;
	String orgtype;
	/**
	 * A primitive int, so an unset value reads as 0 rather than null.
	 */
	int orgclass;
	String centermktid;
	String centermktname;
	
	public String getCentermktid() {
		return centermktid;
	}
	public void setCentermktid(String centermktid) {
		this.centermktid = centermktid;
	}
	public String getCentermktname() {
		return centermktname;
	}
	public void setCentermktname(String centermktname) {
		this.centermktname = centermktname;
	}
	public String getSaleregion() {
		return saleregion;
	}
	public void setSaleregion(String saleregion) {
		this.saleregion = saleregion;
	}
	public String getJygs() {
		return jygs;
	}
	public void setJygs(String jygs) {
		this.jygs = jygs;
	}
	public String getOid() {
		return oid;
	}
	public void setOid(String oid) {
		this.oid = oid;
	}
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getParent_id() {
		return parent_id;
	}
	public void setParent_id(String parent_id) {
		this.parent_id = parent_id;
	}
	public static long getSerialversionuid() {
		return serialVersionUID;
	}
	public static String[] getUniqueKeys() {
		return UNIQUE_KEYS;
	}
	public String getLastflag() {
		return lastflag;
	}
	public void setLastflag(String lastflag) {
		this.lastflag = lastflag;
	}
	public String getOrgtype() {
		return orgtype;
	}
	public void setOrgtype(String orgtype) {
		this.orgtype = orgtype;
	}
	public int getOrgclass() {
		return orgclass;
	}
	public void setOrgclass(int orgclass) {
		this.orgclass = orgclass;
	}

}
