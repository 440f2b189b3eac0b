/*
 * Base class for the sale order entities, holding nsta, two timestamps and ent_id, which
 * subclasses inherit and store with their own fields.
 */
package com.calnotor.ocp.biz.entity.order;

import java.io.Serializable;

public class OrderBasicBean implements Serializable {

	private static final long serialVersionUID = 3878244295783480935L;
	
	long nsta;
	long tcrd;
	long tmdd;
	long ent_id;
	
	/**
	 * Call this before the first insert: nsta gets a fixed value, and tcrd and tmdd both take
	 * utctime, so a new row starts with equal times.
	 */
	public void initInsertMember(long utctime) {
		this.nsta = 2021;
		this.tcrd = utctime;
		this.tmdd = this.tcrd;
	}
	
	public long getEnt_id() {
		return ent_id;
	}

	public void setEnt_id(long ent_id) {
		this.ent_id = ent_id;
	}
	
}
