/*
 * Holds configuration values as a plain bean and keeps the match dimensions both as a
 * comma-separated string and as the list split from it.
 */
package com.calnotor.ocp.common.entity;

import java.util.Arrays;
import java.util.List;

public class ConfigBean {
    List<String> matchDimen = null;
    String isCompareVipDiscount = "";
    String enabledPopExtend = "N";

    private String matchDimenStr = null;

    public String getIsCompareVipDiscount() {
        return isCompareVipDiscount;
    }

    public void setIsCompareVipDiscount(String isCompareVipDiscount) {
        this.isCompareVipDiscount = isCompareVipDiscount;
    }

    public List<String> getMatchDimen() {
        return matchDimen;
    }

    public void setMatchDimen(List<String> matchDimen) {
        this.matchDimen = matchDimen;
    }

    public String getMatchDimenStr() {
        return matchDimenStr;
    }

    public void setMatchDimenStr(String matchDimenStr) {
        this.matchDimenStr = matchDimenStr;
        // Arrays.asList gives a fixed-size list, so add or remove on getMatchDimen's result
        // throws; a null string throws NullPointerException here, and a later setMatchDimen leaves
        // matchDimenStr unchanged.
        this.matchDimen = Arrays.asList(matchDimenStr.split(","));
    }

    public String getEnabledPopExtend() {
        return enabledPopExtend;
    }

    public void setEnabledPopExtend(String enabledPopExtend) {
        this.enabledPopExtend = enabledPopExtend;
    }
}
