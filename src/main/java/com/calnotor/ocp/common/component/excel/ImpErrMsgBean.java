/*
 * Import error record mapped to the imperrmsg MongoDB collection and written in bulk by
 * ExcelImportErrServiceImpl. Each record ties an error code and message to an eid, a module id, a
 * sequence number and the operating user.
 */
package com.calnotor.ocp.common.component.excel;

import com.calnotor.ocp.common.billservice.BillAbstractBean;

import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "imperrmsg")
public class ImpErrMsgBean extends BillAbstractBean {

  /**
   * Fixed serialization id; changing it breaks deserialization of instances serialized earlier.
   */
  private static final long serialVersionUID = 7070317156303203974L;
  String eid;
  String moduleid;
  /**
   * A primitive long, so an unset sequence number reads as 0, not null.
   */
  long seqno;
  String operuser;
  String errcode;
  String errmsg;

  public String getEid() {
    return eid;
  }

  public void setEid(String eid) {
    this.eid = eid;
  }

  public String getModuleid() {
    return moduleid;
  }

  public void setModuleid(String moduleid) {
    this.moduleid = moduleid;
  }

  public long getSeqno() {
    return seqno;
  }

  public void setSeqno(long seqno) {
    this.seqno = seqno;
  }

  public String getErrcode() {
    return errcode;
  }

  public void setErrcode(String errcode) {
    this.errcode = errcode;
  }

  public String getErrmsg() {
    return errmsg;
  }

  public void setErrmsg(String errmsg) {
    this.errmsg = errmsg;
  }

  public String getOperuser() {
    return operuser;
  }

  public void setOperuser(String operuser) {
    this.operuser = operuser;
  }
}
