/*
 * Data exchange request record holding a package id, type, target and object type, SQL text for
 * update, delete, conditional update and insert, counters and dates for sending and replies, the
 * command id and key value behind it, a priority, and a list of detail rows. It carries state
 * only: every field has a plain getter and setter, and nothing here validates the fields or keeps
 * them consistent with each other.
 */
package com.calnotor.ocp.common.datasync;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class DxpTransReq {

  /**
   * reqid is a long and reqtype, executeflag, reply, sendcount and pri are ints, all 0 until set.
   */
  long reqid; // 包号
  int reqtype;// 包类型
  String targetid; // 目标
  String sheettype; // 对象
  String localtype; // 处理方式
  int executeflag; // 是否已反馈（是否结束必须看反馈ei_reply.restat=80）
  /**
   * Both dates are mutable java.util.Date references stored and returned as is, so the caller and
   * this object share the same instance.
   */
  Date reqdate; // 生成日期
  /**
   * The four SQL strings are independent fields; any of them may stay null when a request carries
   * fewer operations.
   */
  String opsql; // Update
  String oasql; // Delete
  String ipsql; // Update(ifNotExist)
  String iasql; // Insert
  String description; // 描述
  String filename; // 数据存放文件
  int reply; // 只针对写入包，如果接收到在执行
  Date senddate; // 上次发送的日期
  int sendcount; // 发送次数
  String cmdid; // 发送命令ID
  String keyvalue; // 命令ID对应的主键值
  int pri;// 优先级，值越大优先级越高
  // 请求明细
  List<Map<String, Object>> items;

  public long getReqid() {
    return reqid;
  }

  public int getReqtype() {
    return reqtype;
  }

  public String getTargetid() {
    return targetid;
  }

  public String getSheettype() {
    return sheettype;
  }

  public String getLocaltype() {
    return localtype;
  }

  public int getExecuteflag() {
    return executeflag;
  }

  public Date getReqdate() {
    return reqdate;
  }

  public String getOpsql() {
    return opsql;
  }

  public String getOasql() {
    return oasql;
  }

  public String getIpsql() {
    return ipsql;
  }

  public String getIasql() {
    return iasql;
  }

  public String getDescription() {
    return description;
  }

  public String getFilename() {
    return filename;
  }

  public int getReply() {
    return reply;
  }

  public Date getSenddate() {
    return senddate;
  }

  public int getSendcount() {
    return sendcount;
  }

  public String getCmdid() {
    return cmdid;
  }

  public String getKeyvalue() {
    return keyvalue;
  }

  public int getPri() {
    return pri;
  }

  public void setReqid(long reqid) {
    this.reqid = reqid;
  }

  public void setReqtype(int reqtype) {
    this.reqtype = reqtype;
  }

  public void setTargetid(String targetid) {
    this.targetid = targetid;
  }

  public void setSheettype(String sheettype) {
    this.sheettype = sheettype;
  }

  public void setLocaltype(String localtype) {
    this.localtype = localtype;
  }

  public void setExecuteflag(int executeflag) {
    this.executeflag = executeflag;
  }

  public void setReqdate(Date reqdate) {
    this.reqdate = reqdate;
  }

  public void setOpsql(String opsql) {
    this.opsql = opsql;
  }

  public void setOasql(String oasql) {
    this.oasql = oasql;
  }

  public void setIpsql(String ipsql) {
    this.ipsql = ipsql;
  }

  public void setIasql(String iasql) {
    this.iasql = iasql;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public void setFilename(String filename) {
    this.filename = filename;
  }

  public void setReply(int reply) {
    this.reply = reply;
  }

  public void setSenddate(Date senddate) {
    this.senddate = senddate;
  }

  public void setSendcount(int sendcount) {
    this.sendcount = sendcount;
  }

  public void setCmdid(String cmdid) {
    this.cmdid = cmdid;
  }

  public void setKeyvalue(String keyvalue) {
    this.keyvalue = keyvalue;
  }

  public void setPri(int pri) {
    this.pri = pri;
  }

  /**
   * Returns the stored list itself, not a copy; it is null until setItems is called.
   */
  public List<Map<String, Object>> getItems() {
    return items;
  }

  public void setItems(List<Map<String, Object>> items) {
    this.items = items;
  }

}
