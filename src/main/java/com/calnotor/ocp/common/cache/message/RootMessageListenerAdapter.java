/*
 * Receives Redis pub/sub messages and decodes the channel name and body as strings. It parses the
 * body as JSON into a message type chosen by the channel, then republishes it as a Spring
 * application event so that in-process listeners handle it. Only cache_data_changed and
 * config_data_changed get their own types; every other channel falls back to the generic
 * RedisMessage.
 */
package com.calnotor.ocp.common.cache.message;

import cn.hutool.extra.spring.SpringUtil;

import com.alibaba.fastjson.JSONObject;

import org.springframework.data.redis.connection.Message;
import org.springframework.data.redis.connection.MessageListener;
import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.data.redis.serializer.StringRedisSerializer;

/**
 * 目前全部mq消息可在本处统一分发
 */
public class RootMessageListenerAdapter implements MessageListener {

    RedisSerializer<String> stringSerializer = new StringRedisSerializer();


    @Override
    public void onMessage(Message message, byte[] pattern) {
        String topic = stringSerializer.deserialize(message.getChannel());

        String msg = stringSerializer.deserialize(message.getBody());

        // Matching ignores case, so a message on CONFIG_DATA_CHANGED still takes the config branch
        // below.
        if (topic.equalsIgnoreCase("cache_data_changed")) {
            //缓存数据变更
            CacheDataChangeEvent cacheDataChangeEvent = JSONObject.parseObject(msg, CacheDataChangeEvent.class);
            SpringUtil.getApplicationContext().publishEvent(cacheDataChangeEvent);
        } else if (topic.equalsIgnoreCase("config_data_changed") ) {
            //配置变更
            ConfigDataChangeEvent configDataChangeEvent = JSONObject.parseObject(msg, ConfigDataChangeEvent.class);
            SpringUtil.getApplicationContext().publishEvent(configDataChangeEvent);
        } else {
            //通用类型变更
            RedisMessage redisMessage = JSONObject.parseObject(msg, RedisMessage.class);
            // Listeners registered for the RedisMessage type can receive this generic event for
            // any unrecognised channel.
            SpringUtil.getApplicationContext().publishEvent(redisMessage);
        }
    }


}
