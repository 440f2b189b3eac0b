/*
 * Base bean for bill headers, holding the bill number, module, status and an audit trail of
 * creator, auditor, canceler and last modifier with their names and dates. Validation annotations
 * mark the fields that must be present. Each init override first runs the parent's version, then
 * fills the audit fields. On insert, the creator comes from the session user, or is copied from
 * another bean only when blank, and the last modifier is then set equal to the creator. On update,
 * the last modifier is taken from the session user or copied from a source bean.
 */
package com.calnotor.ocp.common.billservice;

import com.calnotor.ocp.common.entity.AbstractEntityBean;
import com.calnotor.ocp.common.entity.ServiceSession;

import jakarta.validation.constraints.NotNull;

import java.util.Date;

import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.util.StringUtils;

public abstract class BillAbstractHeadBean extends BillAbstractBean {
	
	private static final long serialVersionUID = -57293662004962006L;

	@NotEmpty
	protected String billno;          // 单据号
	protected String billsgno;        // 标识号
	@NotEmpty
	protected String billmoduleid;    // 单据模块号码  表示功能模块的编号
	@NotEmpty
	protected String billstatus;      // 单据状态号
	@NotEmpty
	protected String inputer;         // 创建人
	protected String inputer_name;    // 创建人名称
	@NotNull
	protected Date   inputdate;       // 创建时间
	protected String auditor;         // 审核人
	protected String auditor_name;    // 审核人名称
	protected Date   auditdate;       // 审核时间
	protected String canceler;        // 取消人
	protected String canceler_name;   // 取消人名称
	protected Date   canceldate;      // 取消时间
	protected String lastmodby;       // 最后修改人
	protected String lastmodby_name;  // 最后修改人名称

	public String getBillno() {
		return billno;
	}

	public void setBillno(String billno) {
		this.billno = billno;
	}

	public String getBillsgno() {
		return billsgno;
	}

	public void setBillsgno(String billsgno) {
		this.billsgno = billsgno;
	}

	public String getBillmoduleid() {
		return billmoduleid;
	}

	public void setBillmoduleid(String billmoduleid) {
		this.billmoduleid = billmoduleid;
	}

	public String getBillstatus() {
		return billstatus;
	}

	public void setBillstatus(String billstatus) {
		this.billstatus = billstatus;
	}

	public String getInputer() {
		return inputer;
	}

	public void setInputer(String inputer) {
		this.inputer = inputer;
	}

	public String getInputer_name() {
		return inputer_name;
	}

	public void setInputer_name(String inputer_name) {
		this.inputer_name = inputer_name;
	}

	public Date getInputdate() {
		return inputdate;
	}

	public void setInputdate(Date inputdate) {
		this.inputdate = inputdate;
	}

	public String getAuditor() {
		return auditor;
	}

	public void setAuditor(String auditor) {
		this.auditor = auditor;
	}

	public String getAuditor_name() {
		return auditor_name;
	}

	public void setAuditor_name(String auditor_name) {
		this.auditor_name = auditor_name;
	}

	public Date getAuditdate() {
		return auditdate;
	}

	public void setAuditdate(Date auditdate) {
		this.auditdate = auditdate;
	}

	public String getCanceler() {
		return canceler;
	}

	public void setCanceler(String canceler) {
		this.canceler = canceler;
	}

	public String getCanceler_name() {
		return canceler_name;
	}

	public void setCanceler_name(String canceler_name) {
		this.canceler_name = canceler_name;
	}

	public Date getCanceldate() {
		return canceldate;
	}

	public void setCanceldate(Date canceldate) {
		this.canceldate = canceldate;
	}

	public String getLastmodby() {
		return lastmodby;
	}

	public void setLastmodby(String lastmodby) {
		this.lastmodby = lastmodby;
	}

	public String getLastmodby_name() {
		return lastmodby_name;
	}

	public void setLastmodby_name(String lastmodby_name) {
		this.lastmodby_name = lastmodby_name;
	}

	@Override
	public void initInsertMember(ServiceSession session) {
		super.initInsertMember(session);
		
		if(StringUtils.isEmpty(inputer))
		{
			inputer = session.getUser_code();
		}
		if(StringUtils.isEmpty(inputer_name))
		{
			inputer_name = "["+session.getUser_code()+"]"+session.getUser_name();
		}
		
		// A newly inserted bill therefore shows its creator as the last modifier.
		lastmodby = inputer;
		lastmodby_name = inputer_name;
	}
	@Override
	public void initInsertMember(AbstractEntityBean bean) {
		super.initInsertMember(bean);
		
		if(StringUtils.isEmpty(inputer))
		{
			// The cast requires the source bean to be a BillAbstractHeadBean, otherwise a
			// ClassCastException is thrown.
			inputer = ((BillAbstractHeadBean)bean).getInputer();
		}
		if(StringUtils.isEmpty(inputer_name))
		{
			inputer_name = ((BillAbstractHeadBean)bean).getInputer_name();
		}
		
		lastmodby = inputer;
		lastmodby_name = inputer_name;
	}
	@Override
	public void initUpdateMember(ServiceSession session) {
		super.initUpdateMember(session);
		
		// Whenever the session has a user code it overwrites the last modifier; an existing value
		// survives only when the session's user code is empty.
		if(StringUtils.isEmpty(lastmodby) || !StringUtils.isEmpty(session.getUser_code()))
		{
			lastmodby = session.getUser_code();
		}
		if(StringUtils.isEmpty(lastmodby_name) || !StringUtils.isEmpty(session.getUser_code()))
		{
			// Uses the same "[code]name" format as insert, so both display names read alike.
			lastmodby_name = "["+session.getUser_code()+"]"+session.getUser_name();
		}
	}
	@Override
	public void initUpdateMember(AbstractEntityBean bean) {
		super.initUpdateMember(bean);
		
		// Copying from another bean only fills blanks and never replaces a value already set on
		// this bean.
		if(StringUtils.isEmpty(lastmodby))
		{
			lastmodby = ((BillAbstractHeadBean)bean).getLastmodby();
		}
		if(StringUtils.isEmpty(lastmodby_name))
		{
			lastmodby_name = ((BillAbstractHeadBean)bean).getLastmodby_name();
		}
	}
}
