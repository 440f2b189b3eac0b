/*
 * Serializable bean that Spring Data MongoDB maps to the accesslimit collection, holding
 * rate-limit settings for one key behind plain getters and setters.
 */
package com.calnotor.ocp.common.global;

import java.io.Serializable;

import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "accesslimit")
public class AccessLimitBean implements Serializable {
	/**
	 * Fields have package access, so code in this package can bypass the accessors.
	 */
	String key;
	int limitMode;
	/**
	 * Setters store values as given; zero or negative rates are not rejected here.
	 */
	int permitsPerSecond;
	int warmUpPeriod;
	long tcrd;
	long tmdd;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public int getLimitMode() {
		return limitMode;
	}

	public void setLimitMode(int limitMode) {
		this.limitMode = limitMode;
	}

	public int getPermitsPerSecond() {
		return permitsPerSecond;
	}

	public void setPermitsPerSecond(int permitsPerSecond) {
		this.permitsPerSecond = permitsPerSecond;
	}

	public int getWarmUpPeriod() {
		return warmUpPeriod;
	}

	public void setWarmUpPeriod(int warmUpPeriod) {
		this.warmUpPeriod = warmUpPeriod;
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

}
