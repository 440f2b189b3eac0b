/*
 * Fetches dictionary detail records for the caller's enterprise from the storage named
 * "GlobalStorageOperation". Both methods write the session's ent_id into the caller's JSON filter,
 * build a Query from it through StorageUtils, and select with FMybatisTemplate. One returns typed
 * DictDetailBean objects; the other returns plain maps and is cached.
 */
package com.calnotor.ocp.common.util;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.annotation.AutoCache;
import com.calnotor.ocp.common.component.BasicComponent;
import com.calnotor.ocp.common.dict.DictDetailBean;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.omd.storage.FMybatisTemplate;

import java.util.List;
import java.util.Map;

import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;

/**
 * 通用字典获取方法
 */
@Component
public class GlobalDictUtils extends BasicComponent {


    public List<DictDetailBean> getDictDetail(ServiceSession session, JSONObject jsonparam) throws Exception {
            // Overwrites any ent_id already in jsonparam, and changes the caller's own object.
            jsonparam.put("ent_id", session.getEnt_id());
            Query query = StorageUtils.createQueryFormJson(jsonparam, DictDetailBean.class);
            return getStorageOperations("GlobalStorageOperation", FMybatisTemplate.class).select(query, DictDetailBean.class);
    }

    /**
     * KeyArgIndex 1 points at jsonparam, so the cache key comes from the filter argument and not
     * from the session.
     */
    @AutoCache(Service = "OCP", KeyArgIndex = 1, TimeOut = 21600)
    public List<Map<String, Object>> getDictDetailMap(ServiceSession session, JSONObject jsonparam) throws Exception {
            jsonparam.put("ent_id", session.getEnt_id());
            Query query = StorageUtils.createQueryFormJson(jsonparam, DictDetailBean.class);
            // Selects by the name "dictdetail" instead of a class, so rows come back as maps.
            return getStorageOperations("GlobalStorageOperation", FMybatisTemplate.class).select(query, "dictdetail");
    }

}
