/*
 * Declares the storage-side operations for data ranges, keyed by enterprise id and post id. There
 * are refresh methods that take an FMybatisTemplate, and lookups that return DataRange lists.
 * Creation takes a range type with its values. A JSON tree is built from a session. A no-argument
 * call clears an automatic cache.
 */
package com.calnotor.ocp.common.datarange;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.user.DataRange;
import com.calnotor.omd.storage.FMybatisTemplate;

import java.util.List;
import java.util.Map;

public interface DataRangeService {

    //刷新缓存
    public void refreshDataRange(FMybatisTemplate fso, long entId, String postid) throws Exception;
 
    /**
     * Overload of the refresh above. It also takes a list of string-keyed maps as config, so those
     * rows come from the caller.
     */
    public void refreshDataRange(FMybatisTemplate fso, long entId, String postid,List<Map<String,Object>> config) throws Exception;
    
    //根据岗位获得数据权限定义
    public List<DataRange> getDataRange (long entId, String postId);
    
    //根据岗位修改数据权限
    public void createDataRange(long entId, String postid, String rangeType, List<Object> range) throws Exception;

    /**
     * Unlike the refresh methods, it takes the template last, returns the DataRange list, and
     * declares no checked exception.
     */
    public List<DataRange> RefreshCached (long orgid, String postion, FMybatisTemplate fso); 
    
    /**
     * It is the only member driven by a ServiceSession rather than explicit ids.
     */
    public JSONObject getDataRangeTree (ServiceSession session) throws Exception ;    
    
    /**
     * Takes no ids, so callers cannot limit it to one enterprise or post.
     */
    public void clearAutoCache();    
}
