/*
 * Reads the cached rule list for one drpid and turns each JSON element into an
 * OperSearchRuleDecBean. On a cache miss it returns an empty list rather than loading the rules
 * from anywhere else.
 */
package com.calnotor.ocp.common.filter;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.component.BasicComponent;
import com.calnotor.ocp.common.entity.OperSearchRuleDecBean;
import com.calnotor.ocp.common.cache.CacheUtils;
import com.calnotor.ocp.common.util.StorageUtils;

import java.util.ArrayList;
import java.util.List;

public class OperSearchRuleDecServiceImpl extends BasicComponent {
    //缓存算法表达式
    public   List<OperSearchRuleDecBean> getOperSearchRuleDec(String drpid)
    {
        // The cache key is the drpid behind a fixed prefix, such as "opersearchruledec:42".
        String key="opersearchruledec" + ":" + drpid;
        Object data=CacheUtils.getCacheUtils().getData(key);
    
        List<OperSearchRuleDecBean> list=new ArrayList<>();
        if (data != null)
        {

            // The cached value is expected to be JSON array text; every element is cast to
            // JSONObject, so any other element type throws.
            JSONArray datalist=JSONArray.parseArray(data.toString());
            for(Object obj:datalist)
            {
                OperSearchRuleDecBean bean = StorageUtils.parseBeanObject((JSONObject)obj, OperSearchRuleDecBean.class);
                list.add(bean);
            }
        }
        return list;
    }


}
