/*
 * Mutable holder for one import event: a JSON payload, the caller's session, a string parameter
 * and an arbitrary extra object. ExcelFactory builds instances empty, so every field is null until
 * a producer sets it.
 */
package com.calnotor.ocp.common.component.excel;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceSession;

public class ExcelImpData {
  private JSONObject json;
  private ServiceSession session;
  private String param;
  /**
   * Typed as Object, so a reader must cast it to whatever the producer stored.
   */
  private Object initvar;

  public JSONObject getJson() {
    return json;
  }

  public void setJson(JSONObject json) {
    this.json = json;
  }

  public ServiceSession getSession() {
    return session;
  }

  public void setSession(ServiceSession session) {
    this.session = session;
  }

  public String getParam() {
    return param;
  }

  public void setParam(String param) {
    this.param = param;
  }

  public Object getInitvar() {
    return initvar;
  }

  public void setInitvar(Object initvar) {
    this.initvar = initvar;
  }

}
