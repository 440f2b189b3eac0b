/*
 * Wraps lookups against a remote master-data service. Each public lookup builds a JSON parameter
 * object, sends it through getRemote under one of the service names in REST, and converts the
 * returned rows into entity beans. getRemote is the single point of contact with the REST client:
 * it turns a failing return code into an exception and otherwise yields the named table's rows.
 * The lookups share no state, so each call stands alone given the caller's session.
 */
package com.calnotor.ocp.biz.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.biz.entity.CategoryRefBean;
import com.calnotor.ocp.biz.entity.GoodsMframeBean;
import com.calnotor.ocp.biz.entity.OrganizationBean;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.DataUtils;
import com.calnotor.ocp.common.util.RestClientUtils;

import java.util.ArrayList;
import java.util.List;

public class MdmUtils {
	
	// Calls the remote service and returns the array stored under tablename in the response data
	public static JSONArray getRemote(ServiceSession session,JSONObject json,String remote,String tablename) throws Exception {
		ServiceResponse resp = RestClientUtils.getRestUtils().sendRequest(session, remote, json.toJSONString());
		// Any return code other than "0" (compared ignoring case) aborts with a ServiceException
		// carrying the code and the response data as text, so callers never receive partial rows.
		if (!"0".equalsIgnoreCase(resp.getReturncode())) {
			throw new ServiceException(resp.getReturncode(), String.valueOf(resp.getData()));
		}
		// On success the data is cast to a JSONObject, so any other payload type raises a
		// ClassCastException here.
		JSONObject retData = (JSONObject) resp.getData();
		JSONArray array = new JSONArray();
		// Missing data or a missing tablename key yields an empty array rather than null.
		if(retData!=null&&retData.containsKey(tablename)) {
			array = retData.getJSONArray(tablename);
		}
		return array;	
	}
	
	public static OrganizationBean getOrg(ServiceSession session,String code) throws Exception {
		JSONArray result = getRemote(session,DataUtils.newJSONObject("code", code), REST.ORG, "organization");
		// Only the first matching row is converted; no match returns null.
		if(result!=null&&result.size()>0) {
			return JSONObject.toJavaObject(result.getJSONObject(0), OrganizationBean.class);
		}
		return null;
	}
	
	public static List<OrganizationBean> getMarketList(ServiceSession session) throws Exception {
		JSONObject para = DataUtils.newJSONObject("ent_id", session.getEnt_id());
		// Asks for a single page of up to 9999 organizations for the session's enterprise; no
		// further pages are requested.
		para.put("page_size", 9999);
		JSONArray result = getRemote(session,para, REST.ORG, "organization");
		// An empty result gives null, not an empty list, so callers must check for null.
		if(result!=null&&result.size()>0) {
			List<OrganizationBean> list = new ArrayList<>();
			for(int i=0;i<result.size();i++) {
				list.add(JSONObject.toJavaObject(result.getJSONObject(i), OrganizationBean.class));
			}
			return list;
		}
		return null;
	}
	
	public static List<GoodsMframeBean> getGoodsMframeByAll(ServiceSession session,String org_code,String itemList) throws Exception {
		JSONObject para = DataUtils.newJSONObject("ent_id", session.getEnt_id());
		para.put("item_code", itemList);
		para.put("org_code", org_code);
		para.put("page_size", 9999);
		JSONArray result = getRemote(session,para, REST.GOODS_BYALL, "item_business");
		if(result!=null&&result.size()>0) {
			List<GoodsMframeBean> list = new ArrayList<>();
			for(int i=0;i<result.size();i++) {
				list.add(JSONObject.toJavaObject(result.getJSONObject(i), GoodsMframeBean.class));
			}
			return list;
		}
		return null;
	}
	
	public static List<CategoryRefBean> getCatetoryRefByLeaf(ServiceSession session,String leafList) throws Exception {
		JSONObject para = DataUtils.newJSONObject("leaf", leafList);
		para.put("page_size", 9999);
		JSONArray result = getRemote(session,para, REST.MANACAT_BYLEAF, "categoryref");
		if(result!=null&&result.size()>0) {
			List<CategoryRefBean> list = new ArrayList<>();
			for(int i=0;i<result.size();i++) {
				list.add(JSONObject.toJavaObject(result.getJSONObject(i), CategoryRefBean.class));
			}
			return list;
		}
		return null;
	}
	

	/**
	 * Service names passed as the remote argument of getRemote; only ORG, GOODS_BYALL and
	 * MANACAT_BYLEAF are used in this class.
	 */
	interface REST {
		String GOODS_SEARCH = "ocm.mdm.goods.search";
		String GOODS_BYORG = "ocm.mdm.goods.searchbyorg";
		String GOODS_BYALL = "ocm.mdm.goods.searchbyall";
		String MANACAT = "ocm.mdm.manacat.search";
		String MANACAT_BYLEAF = "ocm.mdm.manacat.searchbyleaf";
		String BRAND = "ocm.mdm.brand.search";
		String ORG = "ocm.mdm.org.search";
		String CHANNEL = "ocm.mdm.channel.search";
		
	}
}
