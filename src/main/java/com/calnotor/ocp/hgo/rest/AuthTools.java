/*
 * Obtains and caches a sign-in token for the HGO service. doAuth reuses the cached token unless
 * forced, otherwise signs in with the configured code, password and extData and stores the result.
 * getInstance returns the Spring bean named "AuthTools", and the cached token lives on that bean.
 */
package com.calnotor.ocp.hgo.rest;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.util.RestClientUtils;
import com.calnotor.ocp.common.util.SpringBeanFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * 用于获取并缓存TOKEN信息
 */
public class AuthTools {

    private long ent_id;

    private String code;
    private String password;
    private String extData;
    /**
     * Holds the token from the last successful sign-in; set to null whenever a sign-in attempt
     * fails.
     */
    private String token;

    public static AuthTools getInstance() {
        return SpringBeanFactory.getBean("AuthTools",AuthTools.class);
    }

    public String doAuth(boolean force) throws Exception {

        // With force false and a non-empty cached token no request is made; passing true signs in
        // again even when a token is cached.
        if (!force && !StringUtils.isEmpty(getToken())) {
            return getToken();
        }
        String signToken = null;
        JSONObject input = new JSONObject();
        input.put("code",getCode());
        input.put("password", getPassword());
        input.put("extData", getExtData());
        ServiceSession session = new ServiceSession();
        ServiceResponse resp = RestClientUtils.getRestUtils().sendRequest(session,"hgo.SignIn",input.toJSONString());
        // Only return code "0" together with a "token" field counts as success; any other response
        // clears the cache and returns null, so the next non-forced call signs in again.
        if(resp.getReturncode().equals("0")) {
            JSONObject data = (JSONObject) resp.getData();
            if(data.containsKey("token")) {
                signToken = data.getString("token");
                setToken(signToken);
            }else {
                setToken(null);
                signToken = null;
            }
        }else {
            setToken(null);
            signToken = null;
        }
        return signToken;
    }


    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getExtData() {
        return extData;
    }

    public void setExtData(String extData) {
        this.extData = extData;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public long getEnt_id() {
        return ent_id;
    }

    public void setEnt_id(long ent_id) {
        this.ent_id = ent_id;
    }


}
