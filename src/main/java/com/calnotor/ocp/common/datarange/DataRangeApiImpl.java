/*
 * Manages data-range permissions per post, with DataRangeService doing the storage, caching and
 * tree lookups. create writes the market, category and main ranges for one post and then refreshes
 * that post's cache. refresh reloads a single post. refreshall and createall fetch the post list
 * from the remote portal service and, for each post, can rebuild market ranges from the remote
 * shop ids. get returns the cached ranges for the session's post, optionally narrowed to one
 * table.
 */
package com.calnotor.ocp.common.datarange;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.component.BaseService;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.util.DataUtils;
import com.calnotor.ocp.common.util.OcpApplicationContext;
import com.calnotor.ocp.common.util.RestClientUtils;
import com.calnotor.ocp.user.DataRange;
import com.calnotor.omd.storage.FMybatisTemplate;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * 岗位数据权限
 */
@Component("com.calnotor.ocm.system.datarange")
public class DataRangeApiImpl extends BaseService implements DataRangeApi{

    /**
     * Service that writes the range rows, refreshes the per-post cache and supplies the shop tree.
     */
    @Autowired
    DataRangeService drs;
    
    public ServiceResponse create(ServiceSession session, JSONObject jsonparam) throws Exception {
    	
        if(session == null) {
            return ServiceResponse.buildFailure(session,"50001");
        }
        
        if(StringUtils.isEmpty(jsonparam)) {
            return ServiceResponse.buildFailure(session,"50003");
        }

        long entId = session.getEnt_id();
        
        // create takes the post id from "datarange_id", while refresh reads it from "postid".
        String postid = jsonparam.getString("datarange_id");
        
        if (StringUtils.isEmpty(postid) ){
            return ServiceResponse.buildFailure(session,"30000", "postid不能为空");
        }
        
        //先创建mkt_range
        JSONArray range = jsonparam.getJSONArray("mkt_range");
        // A missing or empty array skips that kind. Each kind is written under its own column:
        // mktid, catid and mainid.
        if (range!=null && range.size()>0 ) {
        	drs.createDataRange(entId, postid, "mktid", range);
        }
        
        //再创建cat_range
        range = jsonparam.getJSONArray("cat_range");
        if (range!=null && range.size()>0 ) {
        	drs.createDataRange(entId, postid, "catid", range);        	
        }
        
        //最后创建mm_range
        
        range = jsonparam.getJSONArray("mm_range");
        if (range!=null && range.size()>0 ) {
        	drs.createDataRange(entId, postid, "mainid", range);
        }
        
        //刷新缓存
        FMybatisTemplate fso = OcpApplicationContext.getInstance().getBean ("GlobalStorageOperation",FMybatisTemplate.class);
    			
    	// create uses the four-argument refresh with a null last argument; refresh, refreshall and
    	// get use other overloads.
    	drs.refreshDataRange(fso, entId, postid, null);
    						    
        return ServiceResponse.buildSuccess("ok");
    }

    public ServiceResponse refresh(ServiceSession session, JSONObject jsonparam) throws Exception {
    	
        if(session == null) {
            return ServiceResponse.buildFailure(session,"50001");
        }
        
        if(StringUtils.isEmpty(jsonparam)) {
            return ServiceResponse.buildFailure(session,"50003");
        }

        long entId = session.getEnt_id();
        
        String postid = jsonparam.getString("postid");
        
        if (StringUtils.isEmpty(postid) ){
            return ServiceResponse.buildFailure(session,"30000", "postid不能为空");
        }
        
        //刷新缓存
        FMybatisTemplate fso = OcpApplicationContext.getInstance().getBean ("GlobalStorageOperation",FMybatisTemplate.class);
    			
    	drs.refreshDataRange(fso, entId, postid);
    						
    	return ServiceResponse.buildSuccess("OK");    	
    }
 
    //刷新所有的权限范围
    public ServiceResponse refreshall(ServiceSession session, JSONObject para) throws Exception {
    	
    	// The default is "false". Only the text "true", in any letter case, turns on rebuilding
    	// from the remote data.
    	boolean isCreate = "true".equalsIgnoreCase(DataUtils.getJsonData(para, "create", false,"false"));
    	
        //调用远程的获取岗位权限接口  获得权限列表
        JSONObject req = new JSONObject();
        
        // A single request asks for one page of up to 999 entries.
        req.put("page_size", 999);
        
        //获得远程的岗位列表
        ServiceResponse resp = RestClientUtils.getRestUtils().sendRequest(session,
                "calnotor.dataRangPermission.search", req.toJSONString(),"portal");
     
        if (ServiceResponse.SUCCESS.equalsIgnoreCase(resp.getReturncode())) {
        	
        	JSONArray dataRangPermission = ((JSONObject)resp.getData()).getJSONArray("dataRangPermission");
            
            if (dataRangPermission != null && dataRangPermission.size()>0) {            	
            
           		// The cache is cleared only when the remote list has entries. An empty list or a
           		// failed call leaves the existing cache in place.
           		drs.clearAutoCache();
           		
            	for (int i=0; i<dataRangPermission.size(); i++) {
            		
		        	// The enterprise and post ids come from each remote entry, not from the
		        	// session.
		        	long entId = DataUtils.getJsonData(dataRangPermission.getJSONObject(i), "entId", true, 0L);
		        	String postId = DataUtils.getJsonData(dataRangPermission.getJSONObject(i), "drpid", true, "");
		        	
		        	if (isCreate) {
		        		doCreateFromRemote(session,postId);
		        	}
		        	
		        	FMybatisTemplate fso = OcpApplicationContext.getInstance().getBean ("GlobalStorageOperation",FMybatisTemplate.class);
	        		drs.refreshDataRange(fso, entId, postId);
            	}
                return ServiceResponse.buildSuccess("OK");
            }            
            
            // An empty remote list still counts as success but carries null data. A failed remote
            // call is returned to the caller unchanged.
            return ServiceResponse.buildSuccess(null);
        }
         
        return resp;
    }
    
    public ServiceResponse get(ServiceSession session, JSONObject jsonparam) throws Exception {
    	
    	getLogger().info("session:" + JSONObject.toJSONString(session));
    	
    	FMybatisTemplate fso = OcpApplicationContext.getInstance().getBean ("GlobalStorageOperation",FMybatisTemplate.class);
    	
    	// The session's post id is turned into a string for the lookup. A null result becomes
    	// failure 50000.
    	List<DataRange> rtn = drs.RefreshCached(session.getEnt_id(), String.valueOf(session.getPostid()), fso);
    	if (rtn == null) {
    		return ServiceResponse.buildFailure(session, "50000", "50000", "datarange of post " + session.getPostid());
    	}
    	
    	if (jsonparam.containsKey("tablename")) {
    		String tableName = DataUtils.getJsonData(jsonparam, "tablename", true, "");
    		// Entries whose tablename differs from the requested name, ignoring case, are dropped
    		// from the returned list.
    		rtn.removeIf(dr -> !dr.getTablename().equalsIgnoreCase(tableName));
    	}
    	
    	return ServiceResponse.buildSuccess(rtn);
    }
    
    public ServiceResponse createall(ServiceSession session, JSONObject jsonparam) throws Exception {
    	
    	JSONObject req = new JSONObject();
    	// An optional "rangeid" narrows the remote search to that single drpid. Without it, every
    	// post on the page is processed.
    	if (jsonparam!=null && jsonparam.containsKey("rangeid")) {
    		req.put("drpid", DataUtils.getJsonData(jsonparam, "rangeid", false,""));
    	}
        
        req.put("page_size", 999);
    	
        //获得远程的岗位列表
        ServiceResponse resp = RestClientUtils.getRestUtils().sendRequest(session,
                "calnotor.dataRangPermission.search", req.toJSONString(),"portal");
     
        if (ServiceResponse.SUCCESS.equalsIgnoreCase(resp.getReturncode())) {
        	
        	JSONArray dataRangPermission = ((JSONObject)resp.getData()).getJSONArray("dataRangPermission");
            
            if (dataRangPermission != null && dataRangPermission.size()>0) {            	
            
            	for (int i=0; i<dataRangPermission.size(); i++) {
            		
		        	long entId = DataUtils.getJsonData(dataRangPermission.getJSONObject(i), "entId", true, 0L);
		        	String postId = DataUtils.getJsonData(dataRangPermission.getJSONObject(i), "drpid", true, "");
		        		
		        	// createall does not clear the cache. Each create call refreshes only its own
		        	// post.
		        	doCreateFromRemote(session,postId);		        	
            	}
                return ServiceResponse.buildSuccess("OK");
            }            
            
            return ServiceResponse.buildSuccess(null);
        }
        
        return resp;	   	    	
    }
        
    /**
     * Searches a tree depth first. For each node it compares srcCol with dataid, ignoring case,
     * and returns that node's dstCol when they match; otherwise it recurses into "children". For
     * example, dataid "12" with a nested node {shopId:"12", shopCode:"A1"} yields "A1". A child
     * search that returns empty is ignored and the loop continues. Null means no node matched.
     */
    private String doTraversal(JSONArray array, String dataid, String srcCol, String dstCol) throws Exception {
    	
    	if (array != null && array.size()>0) {
   			for (int i = 0; i < array.size(); i++) {
   				if (dataid.equalsIgnoreCase(DataUtils.getJsonData(array.getJSONObject(i),srcCol, false, ""))) {
   					return DataUtils.getJsonData(array.getJSONObject(i), dstCol, false, "");
   				}
   				if (array.getJSONObject(i).containsKey("children")) {
   					String result = doTraversal(array.getJSONObject(i).getJSONArray("children"), dataid, srcCol, dstCol);
   					if (!StringUtils.isEmpty(result)) {
   						return result;
   					}
   				}
   			}
   		}
   		return null;    	
    }

    //获得shopCode
    private String doRenderDataCode(ServiceSession session,String dataid) throws Exception {
    	// The shop tree is taken from the service for the session. If it is missing or has no
    	// "shop" list, there is no code.
    	JSONObject tree = drs.getDataRangeTree(session);
    	if (tree!=null && tree.containsKey("shop")) {
    		JSONArray shops = tree.getJSONArray("shop");
    		return doTraversal(shops, dataid, "shopId", "shopCode");
    	}
    	return null;
    }
    
    private void doCreateFromRemote (ServiceSession session,String postid) throws Exception {

    	final String METHOD_SELE = "calnotor.dataRangPermission.select";
    	
    	// When no service URI is configured for the select method, the post is left unchanged.
    	if (StringUtils.isEmpty(RestClientUtils.getRestUtils().queryServiceURI(METHOD_SELE))) {
    		return;
    	}
    	
    	ServiceResponse resp = RestClientUtils.getRestUtils().sendRequest(session,
	            METHOD_SELE, 
	            DataUtils.newJSONObject("drpid", postid).toJSONString(),"portal");
	    if (ServiceResponse.SUCCESS.equalsIgnoreCase(resp.getReturncode())) {
	    	// The response data is expected to be an array of shop ids.
	    	JSONArray json = (JSONArray) resp.getData();
	    	JSONArray mkt_range = new JSONArray();
	    	if (json!=null && json.size()>0) {
	    		for (int i=0; i<json.size(); i++) {
	    			//需要根据这些dataid找到对应的datacode
	    			String dataid = json.getString(i);//这里是shopId
	    			String datacode = doRenderDataCode(session,dataid);
	    			// Shops without a code in the tree are left out of the market range.
	    			if (!StringUtils.isEmpty(datacode)) {
	    				JSONObject row = new JSONObject();
	    				row.put("dataid", dataid);
	    				row.put("datacode", datacode);
	    				mkt_range.add(row);
	    			}
	    		}    		
	    	}
	    	
	    	JSONObject createPara = DataUtils.newJSONObject("datarange_id", postid);
	    	createPara.put("mkt_range", mkt_range);
	    	
	    	// Only mkt_range is passed in. If no shop yielded a code, create writes nothing but
	    	// still refreshes the post's cache.
	    	create(session,createPara);
	    }
    }
    
}
