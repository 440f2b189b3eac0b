package com.calnotor.ocp.common.cache.message;

import cn.hutool.extra.spring.SpringUtil;

import com.alibaba.fastjson.JSONObject;

import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * 发布 Redis 消息: 频道为消息的 topic, 内容为消息的 JSON
 */
public class RedisMessagePublisher {

    public static void publish(RedisMessage message) {
        SpringUtil.getBean(StringRedisTemplate.class).convertAndSend(message.getTopic(), JSONObject.toJSONString(message));
    }
}
