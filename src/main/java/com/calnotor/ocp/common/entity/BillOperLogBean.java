package com.calnotor.ocp.common.entity;

import java.util.Date;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * 单据操作日志: 单据每次新增/修改/删除/提交/审批/审核/取消/作废的一条记录
 */
@Document(collection = "billoperlog")
public class BillOperLogBean extends AbstractEntityBean {

    private static final long serialVersionUID = 3719472093846205113L;

    protected static final String ORDER_FLD = "operdate";

    private long ph_key;
    private long billkey;           // 单据主键(ph_key)
    private String billno;          // 单据号
    private String billmoduleid;    // 单据模块号
    private String billstatus;      // 操作后的单据状态
    private String operate;         // 操作(新增/审核/取消...)
    private String remark;          // 备注/审批意见
    private String operator;        // 操作人编号
    private String operator_name;   // 操作人名称
    private Date operdate;          // 操作时间

    public long getPh_key() {
        return ph_key;
    }

    public void setPh_key(long ph_key) {
        this.ph_key = ph_key;
    }

    public long getBillkey() {
        return billkey;
    }

    public void setBillkey(long billkey) {
        this.billkey = billkey;
    }

    public String getBillno() {
        return billno;
    }

    public void setBillno(String billno) {
        this.billno = billno;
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

    public String getOperate() {
        return operate;
    }

    public void setOperate(String operate) {
        this.operate = operate;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public String getOperator_name() {
        return operator_name;
    }

    public void setOperator_name(String operator_name) {
        this.operator_name = operator_name;
    }

    public Date getOperdate() {
        return operdate;
    }

    public void setOperdate(Date operdate) {
        this.operdate = operdate;
    }
}
