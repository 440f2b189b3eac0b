/*
 * Models one event document that Spring Data MongoDB maps to the m$events collection, and the
 * inherited bill id and status fields are stored with it. Every field is package-private behind a
 * plain getter and setter. clone gives a shallow copy that also carries the transient oldpri,
 * which is skipped when the bean is saved or read.
 */
package com.calnotor.omp.work.entity.popmodel;

import java.io.Serializable;

import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection="m$events")
public class EvtMainBean extends EvtBaseBean implements Serializable, Cloneable{
	private static final long serialVersionUID = -2441007362164272050L;

	long eid;
	String corp_id;
	String ename;
	long evt_scd;
	String evt_scd_name;

	/**
	 * Start and end dates are held as plain strings; nothing here parses them or checks that the
	 * start comes before the end.
	 */
	String sta_date;
	String end_date;
	int pri; // 优先级
	int elevel;  //参与级别
	String etype;
	String egroup;//分组
	String isexclusive;//是否互斥
	String ispoint;//是否积分
	String memo;
	String billtype;//商品范围

	String dimension;

	String yhcode;
	String yhname;

	/**
	 * Spring Data skips this field, so it is not saved and reads back as 0 from the collection.
	 */
	@Transient
	int oldpri;//复制活动时，旧优先级

	public String getYhcode() {
		return yhcode;
	}
	public void setYhcode(String yhcode) {
		this.yhcode = yhcode;
	}
	public String getYhname() {
		return yhname;
	}
	public void setYhname(String yhname) {
		this.yhname = yhname;
	}
	/**
	 * Returns Object, so callers must cast to EvtMainBean; because the class implements Cloneable,
	 * Object.clone copies every field and shares the String references, which is enough since
	 * every field is a primitive or an immutable String.
	 */
	@Override
	public Object clone() {
		try {
			// 直接调用object对象的clone()方法
			return super.clone();
		} catch (CloneNotSupportedException e) {
			// On failure the stack trace is printed and null is returned, so a caller that casts
			// and uses the result would get a NullPointerException.
			e.printStackTrace();
		}
		return null;
	}




	public long getEid() {
		return eid;
	}
	
	
	public void setEid(long eid) {
		this.eid = eid;
	}
	
	
	public String getCorp_id() {
		return corp_id;
	}
	
	
	public void setCorp_id(String corp_id) {
		this.corp_id = corp_id;
	}
	
	
	public String getEname() {
		return ename;
	}
	
	
	public void setEname(String ename) {
		this.ename = ename;
	}
	
	
	public long getEvt_scd() {
		return evt_scd;
	}
	
	
	public void setEvt_scd(long evt_scd) {
		this.evt_scd = evt_scd;
	}
	
	
	public String getSta_date() {
		return sta_date;
	}
	
	
	public void setSta_date(String sta_date) {
		this.sta_date = sta_date;
	}
	
	
	public String getEnd_date() {
		return end_date;
	}
	
	
	public void setEnd_date(String end_date) {
		this.end_date = end_date;
	}
	
	
	public int getPri() {
		return pri;
	}
	
	
	public void setPri(int pri) {
		this.pri = pri;
	}


	public String getEtype() {
		return etype;
	}


	public void setEtype(String etype) {
		this.etype = etype;
	}


	public int getElevel() {
		return elevel;
	}


	public void setElevel(int elevel) {
		this.elevel = elevel;
	}


	public String getIspoint() {
		return ispoint;
	}


	public void setIspoint(String ispoint) {
		this.ispoint = ispoint;
	}


	public String getMemo() {
		return memo;
	}


	public void setMemo(String memo) {
		this.memo = memo;
	}


	public String getEgroup() {
		return egroup;
	}


	public void setEgroup(String egroup) {
		this.egroup = egroup;
	}


	public String getIsexclusive() {
		return isexclusive;
	}


	public void setIsexclusive(String isexclusive) {
		this.isexclusive = isexclusive;
	}


	public String getEvt_scd_name() {
		return evt_scd_name;
	}


	public void setEvt_scd_name(String evt_scd_name) {
		this.evt_scd_name = evt_scd_name;
	}


	public int getOldpri() {
		return oldpri;
	}


	public void setOldpri(int oldpri) {
		this.oldpri = oldpri;
	}


	public String getBilltype() {
		return billtype;
	}


	public void setBilltype(String billtype) {
		this.billtype = billtype;
	}


	public String getDimension() {
		return dimension;
	}


	public void setDimension(String dimension) {
		this.dimension = dimension;
	}

}
