/*
 * Holds the header fields shared by bill documents, with plain getters and setters, and fills the
 * creator and last-modifier fields before a bill is inserted or updated. Each of the four init
 * methods first runs the BillAbstractBean version, then copies user values either from the
 * ServiceSession or from another bean that must itself be a BillAbstractHeadBean. Insert init
 * makes the last modifier equal the inputer, so a new bill starts with its creator as last
 * modifier. Update init from a session lets the current user replace the last modifier, while
 * update init from a bean only fills gaps.
 */
package com.calnotor.ocp.common.billservice;

import com.calnotor.ocp.common.entity.AbstractEntityBean;
import com.calnotor.ocp.common.entity.ServiceSession;

import java.util.Date;

import javax.validation.constraints.NotNull;

import org.springframework.util.StringUtils;

public abstract class BillAbstractHeadBean extends BillAbstractBean {
    private static final long serialVersionUID = -57293662004962006L;

    @NotNull
    protected String billno; //单号

    protected String billsgno; //包括UM单号 tasklist子表

    @NotNull
    protected String billmoduleid; //单据类型

    @NotNull
    protected String billstatus; //状态 blank 暂存 submit 已提交 audit 已审核 repeal 待撤销 approval 已批准 cancel 已取消 void 作废 reject 已否决 refuse 已驳回

    @NotNull
    protected String inputer; //申请人

    protected String inputer_name; //申请人姓名

    @NotNull
    protected Date inputdate; //申请日期

    protected String auditor; //审核人

    protected String auditor_name; //审核人名称

    protected Date auditdate; //审核日期

    protected String canceler; //作废人代码

    protected String canceler_name; //作废人名称

    protected Date canceldate; //作废日期

    protected String lastmodby; //最后修改人

    protected String lastmodby_name; //最后修改人姓名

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
        // The parent's insert init runs before the fields below are filled.
        super.initInsertMember(session);

        //inputer inputer_name
        if(StringUtils.isEmpty(inputer)){
            inputer = session.getUser_code();
        }
        if(StringUtils.isEmpty(inputer_name)){
            // The display name is the user code in brackets followed by the user name, e.g. code
            // "U01" and name "Admin" give "[U01]Admin".
            inputer_name = "["+session.getUser_code()+"]"+session.getUser_name();
        }

        //同步更新最后修改人
        lastmodby = inputer;
        // Together with the line above, this overwrites any last modifier already set, so after
        // insert init lastmodby and lastmodby_name always match the inputer pair.
        lastmodby_name = inputer_name;
    }

    @Override
    public void initInsertMember(AbstractEntityBean bean) {
        super.initInsertMember(bean);

        //inputer inputer_name
        if(StringUtils.isEmpty(inputer)) {
            // The cast requires the source bean to be a BillAbstractHeadBean or a
            // ClassCastException is thrown; it is reached only when inputer is still empty.
            inputer = ((BillAbstractHeadBean) bean).getInputer();
        }
        if(StringUtils.isEmpty(inputer_name)){
            inputer_name = ((BillAbstractHeadBean) bean).getInputer_name();
        }

        //同步更新最后修改人
        lastmodby = inputer;
        // As in the session variant, the last-modifier pair is forced to the inputer pair,
        // whichever source filled it.
        lastmodby_name = inputer_name;

    }

    @Override
    public void initUpdateMember(ServiceSession session) {
        super.initUpdateMember(session);

        //lastmodby lastmodby_name
        if(StringUtils.isEmpty(lastmodby) || !StringUtils.isEmpty(session.getUser_code())){
            // The current session user replaces lastmodby whenever the session has a non-empty
            // user code. An existing value survives only when that code is empty, and if both are
            // empty lastmodby takes the empty code.
            lastmodby = session.getUser_code();
        }
        if(StringUtils.isEmpty(lastmodby_name) || !StringUtils.isEmpty(session.getUser_code())){
            // This is tested on the user code, not the user name, so the "[code]name" form is
            // rebuilt even when only the code is present.
            lastmodby_name = "["+session.getUser_code()+"]"+session.getUser_name();
        }
    }

    @Override
    public void initUpdateMember(AbstractEntityBean bean){
        super.initUpdateMember(bean);

        //lastmodby lastmodby_name
        if(StringUtils.isEmpty(lastmodby)){
            // Unlike the session variant, this only fills a missing value, so a last modifier
            // already on this bean is never overwritten by the source bean.
            lastmodby = ((BillAbstractHeadBean) bean).getLastmodby();
        }
        if(StringUtils.isEmpty(lastmodby_name)){
            lastmodby_name = ((BillAbstractHeadBean) bean).getLastmodby_name();
        }
    }

}
