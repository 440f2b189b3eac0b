/*
 * Fetches sequence numbers from a remote rule service. Each call builds a JSON map from the
 * enterprise id, the rule id and the cache size given at construction, and sends it through the
 * shared REST client. getNext reads one long from the reply data, and getBatch reads the reply
 * data as a list of longs. A non-success return code or any failure surfaces as a RuntimeException
 * with a formatted message.
 */
package com.calnotor.ocp.common.util;

import com.alibaba.fastjson.JSON;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.language.MessageSourceHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.util.Assert;

/**
 * 序列生成器
 * 
 */
public class Sequencer {

    private String ruleid;
    private long defaultcachenum = 20L;

    public Sequencer(String ruleid,long defaultcachenum) {
        this.ruleid = ruleid;
        this.defaultcachenum=defaultcachenum;
    }

	public long getNext(long ent_id) {

        // 交互路径
        String sequencerMethod = "mss.sysrule.sequencer.getNext";

        // 创建请求参数
        Map<Object,Object> map = new HashMap<Object,Object>();
        map.put("ent_id", ent_id);
        map.put("ruleid", ruleid);
        map.put("cachenum",defaultcachenum);

        // 交互返回值
        ServiceResponse response = null;

        try {
            // 发送交互信息
            response = RestClientUtils.getRestUtils().sendRequest(new ServiceSession(),sequencerMethod,
                    JSON.toJSONString(map));

            // 判断交互结果
            if (!ServiceResponse.SUCCESS.equals(response.getReturncode())) {
                // Assert.isTrue(false, ...) always throws an IllegalArgumentException here. The
                // catch below rewraps it, so callers only ever see a RuntimeException.
                Assert.isTrue(false,MessageSourceHelper.formatMessage("生成seq出错[{0}]", response.getData()));
            }
            // The data goes through toString, so a numeric or numeric-string reply parses.
            // Anything else throws NumberFormatException, which is also rewrapped.
            return Long.valueOf(response.getData().toString());
        } catch (Exception e) {
            throw new RuntimeException(MessageSourceHelper.formatMessage("生成seq出错[{0}]", e.getMessage()));
        }

    }
    
    @SuppressWarnings("unchecked")
	public List<Long> getBatch(long ent_id,int batch) {
    	
        // 交互路径
        String sequencerMethod = "mss.sysrule.sequencer.getBatch";

        // 创建请求参数
        Map<Object,Object> map = new HashMap<Object,Object>();
        map.put("ent_id", ent_id);
        map.put("ruleid", ruleid);
        map.put("cachenum",defaultcachenum);
        // Same fields as getNext, plus the batch argument.
        map.put("batch", batch);

        // 交互返回值
        ServiceResponse response = null;

        try {
            // 发送交互信息
            response = RestClientUtils.getRestUtils().sendRequest(new ServiceSession(),sequencerMethod,
                    JSON.toJSONString(map));

            // 判断交互结果
            if (!ServiceResponse.SUCCESS.equals(response.getReturncode())) {
                Assert.isTrue(false,MessageSourceHelper.formatMessage("生成seq出错[{0}]", response.getData()));
            }
            
            // The data is serialized back to JSON and parsed as an array, so a reply like
            // [101,102,103] yields three Long values.
            return JSON.parseArray(JSON.toJSONString(response.getData()), Long.class);
        } catch (Exception e) {
            throw new RuntimeException(MessageSourceHelper.formatMessage("生成seq出错[{0}]", e.getMessage()));
        }
    }	

}
