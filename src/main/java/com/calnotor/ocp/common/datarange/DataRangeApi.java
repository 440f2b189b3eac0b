/*
 * Declares the post data-permission operations as one interface. Every operation takes the
 * caller's session and a fastjson parameter object, returns a ServiceResponse, and may throw any
 * Exception. The interface fixes no call order.
 */
package com.calnotor.ocp.common.datarange;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;

/**
 * 岗位数据权限
 */
public interface DataRangeApi {

	//获得当前岗位的数据权限
	ServiceResponse get(ServiceSession session, JSONObject jsonparam) throws Exception;
	
	//指定岗位编码,指定岗位数据权限
	ServiceResponse create(ServiceSession session, JSONObject jsonparam) throws Exception;
		
	/**
	 * Takes no post code as its own argument. Any post or other target it acts on must arrive
	 * inside jsonparam.
	 */
	ServiceResponse refresh(ServiceSession session, JSONObject jsonparam) throws Exception;
		
	/**
	 * Has the same signature as refresh. Whatever it covers beyond refresh is decided by the
	 * implementation.
	 */
	ServiceResponse refreshall(ServiceSession session, JSONObject jsonparam) throws Exception;
	
	//批量根据远程的岗位,自动生成权限
	ServiceResponse createall(ServiceSession session, JSONObject jsonparam) throws Exception;
	
}
