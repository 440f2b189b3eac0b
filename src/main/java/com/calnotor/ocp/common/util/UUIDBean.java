/*
 * Hands out increasing long ids, starting from the current time formatted with the given rule.
 * Each value() call increments the counter, and the counter is reseeded under a lock when the
 * yyyyMMdd day changes.
 */
package com.calnotor.ocp.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

class UUIDBean {
	private volatile String prevDate;
	private volatile AtomicLong curVal = new AtomicLong(0);
	SimpleDateFormat rule = null;

	public UUIDBean(SimpleDateFormat rule){
		this.rule=rule;
		Date d = new Date();
		// The rule must format to digits that fit a long, or this throws; for example, rule
		// "HHmmss" at 09:30:15 seeds 93015.
		long cid = Long.valueOf(this.rule.format(d));
		this.curVal = new AtomicLong(cid);
		SimpleDateFormat sdf0 = new SimpleDateFormat("yyyyMMdd");
		this.prevDate=sdf0.format(d);
	}
	public String getPrevDate() {
		return prevDate;
	}

	public void setPrevDate(String prevDate) {
		this.prevDate = prevDate;
	}

	public AtomicLong getCurVal() {
		return curVal;
	}

	// restarts the counter from the rule's value when the day changes
	public long value(){
		SimpleDateFormat sdf0 = new SimpleDateFormat("yyyyMMdd");
		Date d = new Date();
		String cdate=sdf0.format(d);
		if(!cdate.equals(this.prevDate)){
			synchronized (this){
				Date d0 = new Date();
				cdate=sdf0.format(d0);
				// This is checked again because another thread may have reseeded while this one
				// waited for the lock, and reseeding twice would rewind the counter.
				if(!cdate.equals(this.prevDate)) {
					long cid = Long.valueOf(this.rule.format(d0));
					this.curVal = new AtomicLong(cid);
					this.prevDate = cdate;
				}
			}
		}
		// The counter increments before it returns, so the first id after seeding 93015 is 93016.
		return this.curVal.incrementAndGet();
	}
}
