package com.calnotor.ocp.common.syspara;

import com.calnotor.ocp.common.util.EnvironmentParaUtils;

public interface SystemPara {

	public String getKey();

	public String getDesc();

	public String getPreParaStr();

	public String getDefaultVal();

	public default String  getVal(long entId) {
		String key = this.getPreParaStr() + "." + this.getKey();
		return EnvironmentParaUtils.getEnvPra(entId, key.toLowerCase(), this.getDefaultVal());
	}

	public default String getVal(long entId, String postfix, String defaultVal) {
		String key = this.getPreParaStr() + "." + this.getKey() + "." + postfix;
		return EnvironmentParaUtils.getEnvPra(entId, key.toLowerCase(), defaultVal);
	}

	public default String getVal(long entId, String postfix) {
		String key = this.getPreParaStr() + "." + this.getKey() + "." + postfix;
		return EnvironmentParaUtils.getEnvPra(entId, key.toLowerCase(), this.getDefaultVal());
	}

}
