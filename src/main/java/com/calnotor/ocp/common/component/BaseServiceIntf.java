/*
 * Declares a generic service contract that pairs request-level operations with entity-level
 * do-methods. The request-level ones take a session plus raw text or JSON and answer with a
 * ServiceResponse, while the do-methods act on an AbstractEntityBean. Together they cover add,
 * update, delete, save, get, search, child lookup, export, rule-based code generation and unique
 * IDs.
 */
package com.calnotor.ocp.common.component;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.AbstractEntityBean;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;

import java.util.List;
import java.util.Set;

public interface BaseServiceIntf {

	/**
	 * Write operations take the payload as a String, while the read methods below take an already
	 * parsed JSONObject.
	 */
	ServiceResponse add(ServiceSession session,String data) throws Exception;
	
	//返回id
	long doAdd(AbstractEntityBean o,String pfield,String ... others) throws Exception;
	
	ServiceResponse update(ServiceSession session,String data) throws Exception;
	
	//返回:数字(更改行数)，字符串(更改id)
	Object doUpdate(AbstractEntityBean o,Set<String> field,String pfield,String ... others) throws Exception;
	
	ServiceResponse delete(ServiceSession session,String data) throws Exception;
	
	/**
	 * The return is declared as Object, as with doUpdate, so callers must check the runtime type.
	 */
	Object doDelete(AbstractEntityBean o,String pfield,String ... others) throws Exception;
	
	ServiceResponse save(ServiceSession session,String data) throws Exception;
	
	//返回:保存的数据
	JSONArray doSave(ServiceSession session,JSONArray data) throws Exception;
	
	ServiceResponse get(ServiceSession session,JSONObject data) throws Exception;
	
	ServiceResponse search(ServiceSession session,JSONObject data) throws Exception;
	
	ServiceResponse getchildren(ServiceSession session,JSONObject data) throws Exception;
	
	Object export(ServiceSession session,JSONObject data) throws Exception;
	
	//按规则生成编号: {ruleid, prestr, level, 表名:{单据字段}} -> {code}
	ServiceResponse genRuleCode(ServiceSession session,JSONObject data) throws Exception;
	
	/**
	 * Bean-level form of the request-level genRuleCode above, returning the code as a plain
	 * String.
	 */
	String genRuleCode(AbstractEntityBean bean,String ruleid,String prestr,String level) throws Exception;
	
	/**
	 * Takes the same inputs as genRuleCode plus an int nums and returns the results as a list.
	 */
	List<String> genRuleCodeBatch(AbstractEntityBean bean,String ruleid,String prestr,String level,int nums) throws Exception;
	
	//生成唯一ID
	ServiceResponse genUniqueID(ServiceSession session,JSONObject data) throws Exception;
}
