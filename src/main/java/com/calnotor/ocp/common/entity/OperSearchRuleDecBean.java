package com.calnotor.ocp.common.entity;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * 数据范围的查询规则: 岗位(drpid)对表(osrowner.osrtabname)的过滤条件(osrrule)
 */
@Document(collection = "opersearchruledec")
public class OperSearchRuleDecBean extends AbstractEntityBean {

    private static final long serialVersionUID = 1L;

    private String drpid;
    private String osrowner;
    private String osrtabname;
    private String osrrule;

    public String getDrpid() { return drpid; }
    public void setDrpid(String drpid) { this.drpid = drpid; }
    public String getOsrowner() { return osrowner; }
    public void setOsrowner(String osrowner) { this.osrowner = osrowner; }
    public String getOsrtabname() { return osrtabname; }
    public void setOsrtabname(String osrtabname) { this.osrtabname = osrtabname; }
    public String getOsrrule() { return osrrule; }
    public void setOsrrule(String osrrule) { this.osrrule = osrrule; }
}
