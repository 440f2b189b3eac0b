/*
 * Mongo document in the asyncauditlist collection that describes one deferred audit entry. It
 * records the bill it targets, the auditor, the audit bean and class to run, and counters and
 * timestamps for executions. AsynauditService and ExecAsynaudit pass it to get, run, end and count
 * work on that entry.
 */
package com.calnotor.ocp.common.billservice;

import java.util.Date;

import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "asyncauditlist")
public class AsyncauditlistBean extends BillAbstractBean {

    private static final long serialVersionUID = -238910151366045504L;
    /**
     * The fields have no access modifier, so code in the same package can read and write them
     * directly as well as through the accessors.
     */
    String billno; 
    String billmoduleid; 
    String execstatus;//执行状态 blank 等待、ing执行中、complete 执行完毕、fail 失败
    String auditor; 
    String auditor_name; 
    String billobjectname; //审核bean
    String billobjectclass;//审核bean所在class
    /**
     * execcount and execed are ints, while AsynauditService.uptexeccount receives the count as a
     * long.
     */
    int execcount; //日志累积次数
    int execed; //日志已执行个数
    /**
     * execsdate and execedate mark the start and finish of the latest execution, and execelapsed
     * accumulates time across executions.
     */
    Date execsdate; //最近一次执行日期
    Date execedate; //最近一次执行完成日期
    long execelapsed; //单据累计执行总计时间
    String execerrmsg;//出错消息,使用json存储List<BillResultbean>
    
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
    public String getBillobjectname() {
        return billobjectname;
    }
    public void setBillobjectname(String billobjectname) {
        this.billobjectname = billobjectname;
    }
    public String getBillobjectclass() {
        return billobjectclass;
    }
    public void setBillobjectclass(String billobjectclass) {
        this.billobjectclass = billobjectclass;
    }
    public String getExecstatus() {
        return execstatus;
    }
    public void setExecstatus(String execstatus) {
        this.execstatus = execstatus;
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
    public int getExeccount() {
        return execcount;
    }
    public void setExeccount(int execcount) {
        this.execcount = execcount;
    }
    public int getExeced() {
        return execed;
    }
    public void setExeced(int execed) {
        this.execed = execed;
    }
    public Date getExecsdate() {
        return execsdate;
    }
    public void setExecsdate(Date execsdate) {
        this.execsdate = execsdate;
    }
    public Date getExecedate() {
        return execedate;
    }
    public void setExecedate(Date execedate) {
        this.execedate = execedate;
    }
    public long getExecelapsed() {
        return execelapsed;
    }
    public void setExecelapsed(long execelapsed) {
        this.execelapsed = execelapsed;
    }
    public String getExecerrmsg() {
        return execerrmsg;
    }
    public void setExecerrmsg(String execerrmsg) {
        this.execerrmsg = execerrmsg;
    }
}
