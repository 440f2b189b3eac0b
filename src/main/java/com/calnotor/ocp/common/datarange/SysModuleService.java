/*
 * Defines a contract for fetching a user's module methods from a session and a JSON request, with
 * string constants for portal codes.
 */
package com.calnotor.ocp.common.datarange;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;

/**
 * 权限服务
 */
public interface SysModuleService {
	
	interface portalkey {
		
		String cloud = "cloud"; 	 //门户功能编码
		String congou = "congou"; 	 //门户功能编码
	}


    /**
     * Declares the broad Exception, so callers must catch or propagate it.
     */
    ServiceResponse getUserModuleMethod(ServiceSession session, JSONObject jsonobj) throws Exception;


}
