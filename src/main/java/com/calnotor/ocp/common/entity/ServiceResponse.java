package com.calnotor.ocp.common.entity;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.language.MessageSourceHelper;

/**
 * 服务应答: returncode "0" 为成功, returndesc 为说明, data 为数据
 */
public class ServiceResponse {

    public static final String SUCCESS = "0";

    private String returncode;
    private String returndesc;
    private Object data;

    public ServiceResponse() {
    }

    public ServiceResponse(String returncode, String returndesc, Object data) {
        this.returncode = returncode;
        this.returndesc = returndesc;
        this.data = data;
    }

    public static ServiceResponse buildSuccess(Object data) {
        return new ServiceResponse(SUCCESS, "success", data);
    }

    public static ServiceResponse buildFailure(ServiceSession session, String code) {
        return buildFailure(session, code, code);
    }

    public static ServiceResponse buildFailure(ServiceSession session, String code, String message, Object... args) {
        String lang = session == null ? null : session.getLang();
        return new ServiceResponse(code, MessageSourceHelper.formatLangMessage(lang, message, args), null);
    }

    public String getReturncode() { return returncode; }
    public void setReturncode(String returncode) { this.returncode = returncode; }
    public String getReturndesc() { return returndesc; }
    public void setReturndesc(String returndesc) { this.returndesc = returndesc; }
    public Object getData() { return data; }
    public void setData(Object data) { this.data = data; }

    @Override
    public String toString() {
        JSONObject json = new JSONObject(true);
        json.put("returncode", returncode);
        json.put("returndesc", returndesc);
        json.put("data", data);
        return json.toJSONString();
    }
}
