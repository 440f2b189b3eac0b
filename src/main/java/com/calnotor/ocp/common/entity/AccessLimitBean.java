/*
 * Describes one per-key rate-limit rule as a serializable bean stored in the MongoDB collection
 * sys_accesslimit, with plain accessors and no validation.
 */
package com.calnotor.ocp.common.entity;

import java.io.Serializable;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * 服务请求访问限制规则配置表，对每个servicecode进行访问限流控制
 */
@Document(collection = "sys_accesslimit")
public class AccessLimitBean implements Serializable{


    long  ent_id;
    String limitKey;
    /**
     * An unset value reads as 0, which the inline comment gives as single-node mode.
     */
    int  limitMode;//访问控制类型 0:单机，1:集群 
    
    /**
     * There is no range check, so zero or negative rates are stored as given and left to whatever
     * applies the rule.
     */
    int  permitsPerSecond;  //每秒钟请求数;
    int  warmUpPeriod;//预热系
    
    /**
     * tcrd and tmdd are primitive longs that stay 0 until set.
     */
    long tcrd ;
    long tmdd ;
    
	public long getEnt_id() {
		return ent_id;
	}
	public void setEnt_id(long ent_id) {
		this.ent_id = ent_id;
	}
	
	
	public String getLimitKey() {
		return limitKey;
	}
	public void setLimitKey(String limitKey) {
		this.limitKey = limitKey;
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
