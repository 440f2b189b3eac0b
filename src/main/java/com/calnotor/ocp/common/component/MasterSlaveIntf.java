package com.calnotor.ocp.common.component;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;

public interface MasterSlaveIntf {

	//查询指定从表(slave)的记录
	ServiceResponse getslave(ServiceSession session, JSONObject jsonparam) throws Exception;
}
