/*
 * Holds the parameters of one bill task, built from incoming JSON by getInstance: keys that match
 * field names fill the fields, a copy of the whole input is kept in otherparam, and the session's
 * enterprise id is used when the input has none. The memo field name and memo length getters
 * return defaults when unset, so callers should read them through the getters, not the fields.
 */
package com.calnotor.ocp.common.task.bill;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceSession;

import org.springframework.util.StringUtils;

/**
 * 基于taskbase的关键任务参数定义类
 */
public class BillKeyParam {

    /**
     * Enterprise id from the input's ent_id key, or from the session when that key is absent.
     */
    long ent_id;

    //billmoduleid 用于生成单据任务key
    String billmoduleid;

    //单据号码,用于更新状态使用
    String billno;

    //单据头表名
    String hdtable;

    //单据明细表名
    String dettable;

    //要用的spring数据源名
    String dbsource;

    //用于存放回写单据的错误信息的字段，为空时默认memo
    //回写到单据的错误信息的最大长度，未配置时默认100
    String memofiled;
    /**
     * A primitive, so it is 0 when the input lacks the key; the getter turns that into the
     * default.
     */
    int memomaxlength;

    String method;

    //入参全部保存在此，用于传递新配置的参数
    JSONObject otherparam;

    public static BillKeyParam getInstance(ServiceSession session, JSONObject jsonparam) {
        // fastjson maps each input key onto the field of the same name; keys with no matching
        // field are dropped here but survive in otherparam.
        BillKeyParam bean= JSON.toJavaObject(jsonparam,BillKeyParam.class);
        // otherparam gets a new map holding the same entries, so adding or removing keys on either
        // map leaves the other unchanged; nested values stay shared.
        JSONObject json=new JSONObject();
        json.putAll(jsonparam);
        bean.setOtherparam(json);
        // Only a missing or null ent_id triggers the fallback; an explicit 0 in the input is kept.
        if(jsonparam.get("ent_id")==null){
            bean.setEnt_id(session.getEnt_id());
        }
        return bean;
    }

    public long getEnt_id() {
        return ent_id;
    }

    public void setEnt_id(long ent_id) {
        this.ent_id = ent_id;
    }

    public String getBillmoduleid() {
        return billmoduleid;
    }

    public void setBillmoduleid(String billmoduleid) {
        this.billmoduleid = billmoduleid;
    }

    public String getBillno() {
        return billno;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }

    public String getHdtable() {
        return hdtable;
    }

    public void setHdtable(String hdtable) {
        this.hdtable = hdtable;
    }

    public String getDettable() {
        return dettable;
    }

    public void setDettable(String dettable) {
        this.dettable = dettable;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getMemofiled() {
        // Both null and "" fall back to "memo".
        if(StringUtils.isEmpty(memofiled)) {
            return "memo";
        }
        return memofiled;
    }

    public void setMemofiled(String memofiled) {
        this.memofiled = memofiled;
    }

    public int getMemomaxlength() {
        // Any value of zero or below becomes 100: unset (0) or -5 gives 100, and 200 stays 200.
        if(memomaxlength <= 0) {
            return 100;
        }
        return memomaxlength;
    }

    public void setMemomaxlength(int memomaxlength) {
        this.memomaxlength = memomaxlength;
    }

    public String getDbsource() {
        return dbsource;
    }

    public void setDbsource(String dbsource) {
        this.dbsource = dbsource;
    }

    public JSONObject getOtherparam() {
        return otherparam;
    }

    public void setOtherparam(JSONObject otherparam) {
        this.otherparam = otherparam;
    }

}
