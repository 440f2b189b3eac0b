/*
 * Shared base for the event, policy and ladder beans: a bill id, a status code and two long
 * fields, tcrd and tmdd.
 */
package com.calnotor.omp.work.entity.popmodel;

import com.calnotor.ocp.common.entity.AbstractEntityBean;

public class EvtBaseBean extends AbstractEntityBean{
	private static final long serialVersionUID = -3354054545991249404L;
	String billid ;
	/**
	 * Defaults to NORMAL (2021), so a bean never given a status is stored as normal, not as 0.
	 */
	long nsta = Status.NORMAL;
	long tcrd;
	long tmdd;



	public String getBillid() {
		return billid;
	}
	public void setBillid(String billid) {
		this.billid = billid;
	}

	public long getNsta() {
		return nsta;
	}
	public void setNsta(long nsta) {
		this.nsta = nsta;
	}
	public long getTcrd() {
		return tcrd;
	}
	public void setTcrd(long tcrd) {
		this.tcrd = tcrd;
	}
	public long getTmdd() {
		return tmdd;
	}
	public void setTmdd(long tmdd) {
		this.tmdd = tmdd;
	}

	public static interface  Status{
		//单据状态
		long PENDING = 2020;
		long NORMAL = 2021;
		long INVALID =2022;
	}
}
