/*
 * Models one policy document that Spring Data MongoDB maps to the m$eventpolicy collection,
 * extending EvtBaseBean so the bill id and status go with it. evt_id and evt_scd are longs of the
 * same type as the event bean's eid and evt_scd, and the ladder bean carries a long policy_id
 * typed like pid here. Fields are package-private with plain accessors, ptag is transient, and
 * clone returns a typed shallow copy.
 */
package com.calnotor.omp.work.entity.popmodel;

import java.io.Serializable;

import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection="m$eventpolicy")
public class EvtPolicyBean extends EvtBaseBean implements Serializable, Cloneable{
	private static final long serialVersionUID = -6884819907616409355L;

	/**
	 * pid is a primitive long, so an unset pid reads as 0, not null, and 0 cannot be told apart
	 * from a missing value.
	 */
	long pid;
	String pname;
	long evt_id;
	String corp_id;
	long evt_scd;
	int pri; // 优先级
	String ptype;
	String pgroup;//分组
	String psymbol;//执行符号    排除执行    运算执行    返利计算   常规执行    赠送执行 

	String popmode;//促销方式
	String prcprecision;//运算精度
	String selmode;//领券方式
	String summode;//叠加方式
	String sumflag;//叠加标志

	String condtype;//条件类型
	String condmode;//条件模式val

	/**
	 * Amount and quantity limits are doubles and default to 0.0 when never set; nothing here
	 * rounds them or checks their sign.
	 */
	double calcmaxje;//运算封顶金额
	String islowrule;//是否免审  暂定
	String payexcpispop;//折上折标志   按单促销后是否允许按行促销
	String paypopcheck;//参与支付的促销额校验

	double maxpopsl;// 最大促销数量
	double maxpopje;// 最大促销金额
	String memo;

	/**
	 * Three string and three numeric slots whose meaning is not fixed in this class; they are
	 * stored and returned as given.
	 */
	String cstr1;
	String cstr2;
	String cstr3;

	double nnum1;
	double nnum2;
	double nnum3;

	/**
	 * Spring Data does not write this field to the collection, so a policy read back from
	 * m$eventpolicy has a null ptag until it is set again.
	 */
	@Transient
	String ptag;


	/**
	 * Unlike the event and ladder beans, this override keeps the checked
	 * CloneNotSupportedException in its signature and returns EvtPolicyBean, so callers need no
	 * cast but must catch or declare the exception.
	 */
	@Override
	public EvtPolicyBean clone() throws CloneNotSupportedException {
		// Cloneable is implemented, so Object.clone copies every field, ptag included, and the
		// copy shares String references with the source.
		return  (EvtPolicyBean)super.clone(); 
	}


	public long getPid() {
		return pid;
	}

	public void setPid(long pid) {
		this.pid = pid;
	}

	public String getPname() {
		return pname;
	}

	public void setPname(String pname) {
		this.pname = pname;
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

	public int getPri() {
		return pri;
	}

	public void setPri(int pri) {
		this.pri = pri;
	}

	public String getPtype() {
		return ptype;
	}

	public void setPtype(String ptype) {
		this.ptype = ptype;
	}

	public String getPopmode() {
		return popmode;
	}

	public void setPopmode(String popmode) {
		this.popmode = popmode;
	}

	public String getSelmode() {
		return selmode;
	}

	public void setSelmode(String selmode) {
		this.selmode = selmode;
	}


	public String getPrcprecision() {
		return prcprecision;
	}


	public void setPrcprecision(String prcprecision) {
		this.prcprecision = prcprecision;
	}


	public String getSummode() {
		return summode;
	}


	public void setSummode(String summode) {
		this.summode = summode;
	}


	public String getSumflag() {
		return sumflag;
	}


	public void setSumflag(String sumflag) {
		this.sumflag = sumflag;
	}


	public String getCondtype() {
		return condtype;
	}


	public void setCondtype(String condtype) {
		this.condtype = condtype;
	}


	public String getCondmode() {
		return condmode;
	}


	public void setCondmode(String condmode) {
		this.condmode = condmode;
	}


	public double getCalcmaxje() {
		return calcmaxje;
	}


	public void setCalcmaxje(double calcmaxje) {
		this.calcmaxje = calcmaxje;
	}


	public String getIslowrule() {
		return islowrule;
	}


	public void setIslowrule(String islowrule) {
		this.islowrule = islowrule;
	}


	public String getPayexcpispop() {
		return payexcpispop;
	}


	public void setPayexcpispop(String payexcpispop) {
		this.payexcpispop = payexcpispop;
	}


	public double getMaxpopsl() {
		return maxpopsl;
	}


	public void setMaxpopsl(double maxpopsl) {
		this.maxpopsl = maxpopsl;
	}


	public double getMaxpopje() {
		return maxpopje;
	}


	public void setMaxpopje(double maxpopje) {
		this.maxpopje = maxpopje;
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


	public String getPsymbol() {
		return psymbol;
	}


	public void setPsymbol(String psymbol) {
		this.psymbol = psymbol;
	}


	public String getPgroup() {
		return pgroup;
	}


	public void setPgroup(String pgroup) {
		this.pgroup = pgroup;
	}


	public String getPaypopcheck() {
		return paypopcheck;
	}


	public void setPaypopcheck(String paypopcheck) {
		this.paypopcheck = paypopcheck;
	}


	public String getPtag() {
		return ptag;
	}


	public void setPtag(String ptag) {
		this.ptag = ptag;
	}

}
