/*
 * Models one ladder document that Spring Data MongoDB maps to the m$eventpolicyladder collection,
 * extending EvtBaseBean for the bill id and status. Each ladder holds long evt_id, evt_scd and
 * policy_id fields typed like the event and policy ids. It also holds threshold and limit numbers
 * and two transient working amounts that are never saved. clone gives a shallow copy or null.
 */
package com.calnotor.omp.work.entity.popmodel;

import java.io.Serializable;

import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection="m$eventpolicyladder")
public class EvtPolicyLadderBean extends EvtBaseBean implements Serializable, Cloneable{
	private static final long serialVersionUID = -3246097514996439335L;
	
	/**
	 * All id fields are primitive longs, so an unset id reads as 0 rather than null.
	 */
	long lid;
	String lname;
	long evt_id;
	String corp_id;
	long evt_scd;
	long policy_id;

	int pri; // 优先级

	/**
	 * Level and condition quantities and amounts are doubles defaulting to 0.0; nothing here keeps
	 * them non-negative or ordered between ladders.
	 */
	double levelsl;
	double levelje;
	double condsl;
	double condje;
	String levelminus;
	String prcmode;//促销价模式

	double popje;// 促销价（折后单价）
	/**
	 * maxfb is an int while maxsl and maxje are doubles; all three read as 0 when never set.
	 */
	int maxfb;
	double maxsl;//最大返利件数
	double maxje;//最大返利金额
	String memo;

	String cstr1;
	String cstr2;
	String cstr3;
	
	double nnum1;
	double nnum2;
	double nnum3;

	/**
	 * Spring Data skips calcbaseje and calcladerje, so they exist only on in-memory beans and read
	 * back as 0.0 after a load, though clone does copy them.
	 */
	@Transient
	double calcbaseje;
	@Transient
	double calcladerje;

	/**
	 * Returns Object, so callers cast to EvtPolicyLadderBean; the shallow copy is enough because
	 * every field is a primitive or an immutable String.
	 */
	@Override
	public Object clone()  {
		try {
			// 直接调用object对象的clone()方法
			return super.clone(); 
		} catch (CloneNotSupportedException e) {
			// If cloning fails, the stack trace is printed and null is returned, so callers that
			// use the result without a check would fail with a NullPointerException.
			e.printStackTrace();
		}
		return null;
	}
	public long getLid() {
		return lid;
	}

	public void setLid(long lid) {
		this.lid = lid;
	}

	public String getLname() {
		return lname;
	}

	public void setLname(String lname) {
		this.lname = lname;
	}

	public long getEvt_id() {
		return evt_id;
	}

	public void setEvt_id(long evt_id) {
		this.evt_id = evt_id;
	}

	public String getCorp_id() {
		return corp_id;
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

	public long getPolicy_id() {
		return policy_id;
	}

	public void setPolicy_id(long policy_id) {
		this.policy_id = policy_id;
	}

	public int getPri() {
		return pri;
	}

	public void setPri(int pri) {
		this.pri = pri;
	}

	public double getLevelsl() {
		return levelsl;
	}

	public void setLevelsl(double levelsl) {
		this.levelsl = levelsl;
	}

	public double getLevelje() {
		return levelje;
	}

	public void setLevelje(double levelje) {
		this.levelje = levelje;
	}



	public double getCondsl() {
		return condsl;
	}



	public void setCondsl(double condsl) {
		this.condsl = condsl;
	}



	public double getCondje() {
		return condje;
	}



	public void setCondje(double condje) {
		this.condje = condje;
	}



	public String getLevelminus() {
		return levelminus;
	}



	public void setLevelminus(String levelminus) {
		this.levelminus = levelminus;
	}



	public String getPrcmode() {
		return prcmode;
	}



	public void setPrcmode(String prcmode) {
		this.prcmode = prcmode;
	}



	public double getPopje() {
		return popje;
	}



	public void setPopje(double popje) {
		this.popje = popje;
	}



	public int getMaxfb() {
		return maxfb;
	}



	public void setMaxfb(int maxfb) {
		this.maxfb = maxfb;
	}



	public double getMaxsl() {
		return maxsl;
	}



	public void setMaxsl(double maxsl) {
		this.maxsl = maxsl;
	}



	public double getMaxje() {
		return maxje;
	}



	public void setMaxje(double maxje) {
		this.maxje = maxje;
	}



	public String getMemo() {
		return memo;
	}



	public void setMemo(String memo) {
		this.memo = memo;
	}



	public String getCstr1() {
		return cstr1;
	}



	public void setCstr1(String cstr1) {
		this.cstr1 = cstr1;
	}



	public String getCstr2() {
		return cstr2;
	}



	public void setCstr2(String cstr2) {
		this.cstr2 = cstr2;
	}



	public String getCstr3() {
		return cstr3;
	}



	public void setCstr3(String cstr3) {
		this.cstr3 = cstr3;
	}



	public double getNnum1() {
		return nnum1;
	}



	public void setNnum1(double nnum1) {
		this.nnum1 = nnum1;
	}



	public double getNnum2() {
		return nnum2;
	}



	public void setNnum2(double nnum2) {
		this.nnum2 = nnum2;
	}



	public double getNnum3() {
		return nnum3;
	}



	public void setNnum3(double nnum3) {
		this.nnum3 = nnum3;
	}


	public double getCalcbaseje() {
		return calcbaseje;
	}
	public void setCalcbaseje(double calcbaseje) {
		this.calcbaseje = calcbaseje;
	}
	public double getCalcladerje() {
		return calcladerje;
	}
	public void setCalcladerje(double calcladerje) {
		this.calcladerje = calcladerje;
	}
	
}
