/*
 * Declares a contract whose methods take an organization id, except getRuleDef, which takes a
 * session and a JSON request; what each method returns or does depends on the implementing class.
 */
package com.calnotor.ocp.common.component;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;

import java.util.List;
import java.util.Map;

public interface GlobRuleSrv {
	
	/**
	 * Takes the same arguments as getnext plus a count, returning a long.
	 */
	long getlast(long orgid,String type,String rulecode,String prefx,long count);

	long getnext(long orgid,String type,String rulecode,String prefx);
	
	//根据逻辑规则生成下一个单号，前面prefix上指定是否要前缀
	String getrulekey(long orgid,String type,String rulecode,String keycode,String prefix);
	
	//获得生成规则
	Map<String,Object> getrule(long orgid,String type);
	
	//获得ruledef信息
	ServiceResponse getRuleDef(ServiceSession session,JSONObject request)  throws Exception;
	
	//批量生成单号
	List<String> doGenRuleCodeBatch(long orgid,String rulecode,String type,String keycode,int count,Map<String,Object> bean);

}
