/*
 * Declares one service call that returns UI configuration for a session and JSON request
 * parameters.
 */
package com.calnotor.ocp.common.component;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;

public interface UiConfigSrv {
	//获取UI配置
	public ServiceResponse getconfig(ServiceSession session,JSONObject jsonparam);
}
