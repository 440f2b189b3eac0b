/*
 * Builds a success response listing the operation methods a user may run in a module, with
 * "isworkflow" always set to "Y". When the configured portal key matches portalkey.cloud, it puts
 * the caller's token on the session, queries a remote service by module code and maps each
 * returned entry into a ModuleMethodBean; otherwise the list stays empty.
 */
package com.calnotor.ocp.common.datarange;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.util.RestClientUtils;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component("runtime.modulesrivce")
public class SysModuleSrvImpl implements SysModuleService {

	/**
	 * Falls back to "cloud" when calnotor.portalkey is not configured.
	 */
	@Value("${calnotor.portalkey:cloud}")
	String portalKey;

	@Override
	public ServiceResponse getUserModuleMethod(ServiceSession session, JSONObject jsonparam) throws Exception {

		List<ModuleMethodBean> mmList = new ArrayList<>();
		JSONObject rtnJson = new JSONObject();
		rtnJson.put("isworkflow", "Y");
		if (portalKey.equalsIgnoreCase(portalkey.cloud)) {
			String token = jsonparam.getString("token");
			String modulecode = jsonparam.getString("modulecode");
			// The token goes on the session before sendRequest so the remote call carries it.
			session.setToken(token);
			JSONObject param = new JSONObject();
			param.put("moduleCode", modulecode);
			param.put("sid", "2");
			ServiceResponse res = RestClientUtils.getRestUtils().sendRequest(session,
					"calnotor.modulesrivce.getUserModuleMethod", param.toString());
			// A non-success remote reply is passed back unchanged.
			if (!ServiceResponse.SUCCESS.equals(res.getReturncode())) {
				return res;
			}
			// The data is assumed to be a JSON array; a null parse result takes the empty-list
			// branch.
			JSONArray mmArray = (JSONArray) JSONObject.parse(res.getData().toString());
			if (mmArray != null && mmArray.size() > 0) {
				for (int i = 0; i < mmArray.size(); i++) {
					ModuleMethodBean mm = new ModuleMethodBean();
					JSONObject mmJson = (JSONObject) mmArray.get(i);
					mm.setName(mmJson.getString("operationMethod"));
					mm.setText(mmJson.getString("operationName"));
					mmList.add(mm);
				}
				rtnJson.put("modulemethod", mmList);
				return ServiceResponse.buildSuccess(rtnJson);
			} else {
				// An empty array still yields success, with an empty "modulemethod" list.
				rtnJson.put("modulemethod", mmList);
				return ServiceResponse.buildSuccess(rtnJson);
			}
		} else {
			rtnJson.put("modulemethod", mmList);
			return ServiceResponse.buildSuccess(rtnJson);
		}
	}

}
