/*
 * Declares generic query and export over session and JSON parameters: query returns a
 * ServiceResponse, an overload naming the data key, while export returns a String.
 */
package com.calnotor.ocp.common.billservice;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;

public interface ReportService {

	/**
	* 通用查询方法
	 */
	public ServiceResponse query(ServiceSession session, JSONObject jsonparam) throws Exception;

	/**
	 * 通用导出方法
	 */
	public String export(ServiceSession session, JSONObject jsonparam) throws Exception;

	/**
	 * 通用查询方法 指定返回json对象的key
	 */
	public ServiceResponse query(ServiceSession session, JSONObject jsonparam, String datakey) throws Exception;


}
