package com.calnotor.ocp.common.entity;

import java.io.Serializable;

/**
 * 服务调用的会话: 租户(ent_id)与当前用户信息
 */
public class ServiceSession implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long ent_id;
    private String user_code;
    private String user_name;
    private String usercodename;
    private String deptcode;
    private Long postid;
    private Long roleid;
    private String rolecode;
    private String stationId;
    private String lang;
    private String token;

    public ServiceSession() {
    }

    public ServiceSession(Long ent_id) {
        this.ent_id = ent_id;
    }

    public Long getEnt_id() { return ent_id; }
    public void setEnt_id(Long ent_id) { this.ent_id = ent_id; }
    public String getUser_code() { return user_code; }
    public void setUser_code(String user_code) { this.user_code = user_code; }
    public String getUser_name() { return user_name; }
    public void setUser_name(String user_name) { this.user_name = user_name; }
    public String getUsercodename() { return usercodename; }
    public void setUsercodename(String usercodename) { this.usercodename = usercodename; }
    public String getDeptcode() { return deptcode; }
    public void setDeptcode(String deptcode) { this.deptcode = deptcode; }
    public Long getPostid() { return postid; }
    public void setPostid(Long postid) { this.postid = postid; }
    public Long getRoleid() { return roleid; }
    public void setRoleid(Long roleid) { this.roleid = roleid; }
    public String getRolecode() { return rolecode; }
    public void setRolecode(String rolecode) { this.rolecode = rolecode; }
    public String getStationId() { return stationId; }
    public void setStationId(String stationId) { this.stationId = stationId; }
    public String getLang() { return lang; }
    public void setLang(String lang) { this.lang = lang; }
    public String getToken() { return token; }
    public void setToken(String token) { this.token = token; }
}
