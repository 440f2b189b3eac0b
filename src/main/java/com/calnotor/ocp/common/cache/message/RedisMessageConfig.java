package com.calnotor.ocp.common.cache.message;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.listener.ChannelTopic;
import org.springframework.data.redis.listener.RedisMessageListenerContainer;

/**
 * 在 calnotor.cache.message.channels 的 Redis 频道上注册 RootMessageListenerAdapter
 */
@Configuration
public class RedisMessageConfig {

    @Bean
    public RootMessageListenerAdapter rootMessageListenerAdapter() {
        return new RootMessageListenerAdapter();
    }

    @Bean
    public RedisMessageListenerContainer redisMessageListenerContainer(RedisConnectionFactory connectionFactory,
            RootMessageListenerAdapter adapter,
            @Value("${calnotor.cache.message.channels:cache_data_changed,config_data_changed}") String[] channels) {
        RedisMessageListenerContainer container = new RedisMessageListenerContainer();
        container.setConnectionFactory(connectionFactory);
        for (String channel : channels) {
            container.addMessageListener(adapter, new ChannelTopic(channel.trim()));
        }
        return container;
    }
}
