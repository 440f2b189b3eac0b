/*
 * Serves UI configuration to clients. getconfig returns the language and decimal-mode settings
 * from system properties. getPageConfig reads the pageconfig rows for the requested module and for
 * the shared module 0, then merges each row's JSON conf into a single object.
 */
package com.calnotor.ocp.common.component;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.sysparam.PropertiesCommon;
import com.calnotor.omd.storage.FMybatisTemplate;

import java.util.List;
import java.util.Map;

import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;

/***
 * 获取UI 的全局配置
 *
 */
@Component("uiconfigs")
public class UiConfigSrvimpl extends BasicComponent implements UiConfigSrv{

	@Override
	public ServiceResponse getconfig(ServiceSession session, JSONObject param) {
		
		JSONObject json = new JSONObject();
		
		json.put("lang", PropertiesCommon.CONFIG.LANG.getVal());    // 语言版本
		json.put("ratemode", PropertiesCommon.CONFIG.RATE_MODE.getVal());  // 小数方式

		return ServiceResponse.buildSuccess(json);
	}
	
	 //获取所有的pageconfig数据
	 public ServiceResponse getPageConfig(ServiceSession session, JSONObject param) {
		 
		 String tableName = "pageconfig";
			try {
			   // 2. 构建查询条件
	           Criteria criteria = new Criteria();
	           // A row matches when its moduleid equals the requested one or is 0, which holds the
	           // shared entries.
	           criteria.orOperator(Criteria.where("moduleid").is(param.get("moduleid")), Criteria.where("moduleid").is(0));
	           Query query = new Query(criteria);
	           // For a positive requested moduleid, descending order puts that module's rows ahead
	           // of the module 0 rows. The merge below keeps the first value seen for each key, so
	           // module 5's "title" wins over module 0's "title".
	           query.with(Sort.by(Sort.Direction.DESC, "moduleid"));
	           
	           // 3. 执行查询
				FMybatisTemplate storage = getStorageOperations("GlobalStorageOperation", FMybatisTemplate.class);
				List<Map<String, Object>> configList = storage.select(query, tableName);
				
				// 4. 合并配置数据
				JSONObject data = new JSONObject();
				if (configList.size() > 0) {
					for (Map<String, Object> map : configList) {
						// Each conf must hold a JSON object string. A null conf throws here and
						// ends in the catch below.
						JSONObject j = JSON.parseObject(map.get("conf").toString());
						for (String k : j.keySet()) {
							if (!data.containsKey(k)) {
								data.put(k, j.get(k));
							}
						}
					}
				}
				
				// 5. 返回结果
				return ServiceResponse.buildSuccess(data);
				
			} catch(Exception e) {
				getLogger().error(e.getMessage(), e);
			}
			// After any exception the error is logged, and the caller still gets a success
			// response carrying an empty string.
			return ServiceResponse.buildSuccess("");

	 }
}
