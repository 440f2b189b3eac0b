package com.calnotor.ocp.common.util;

import com.alibaba.fastjson.JSONObject;

/**
 * excel 导入的行回调: 每读出一行调用一次
 */
public interface ImpRowCallbackHandler {

	void processRow(JSONObject row) throws Exception;
}
