/*
 * Holds matching settings: a list of dimension names and a VIP-discount comparison flag. Setting
 * the comma-separated string form also replaces the list.
 */
package com.calnotor.ocp.common.entity;

import java.util.Arrays;
import java.util.List;

public class ConfigBean {

	List<String> matchDimen = null;
	String isCompareVipDiscount = "";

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

	private String matchDimenStr = null;

	public String getMatchDimenStr() {
		return matchDimenStr;
	}

	// 以逗号分隔的字符串同时拆分为matchDimen
	public void setMatchDimenStr(String matchDimenStr) {
		this.matchDimenStr = matchDimenStr;
		// Example: "a,b" gives [a, b]. A null argument throws NullPointerException. The list is
		// fixed-size, so add or remove on it throws.
		matchDimen = Arrays.asList(matchDimenStr.split(","));
	}
}
