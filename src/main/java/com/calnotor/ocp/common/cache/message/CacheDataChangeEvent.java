package com.calnotor.ocp.common.cache.message;

/**
 * 缓存数据变更消息(频道 cache_data_changed), 由 RootMessageListenerAdapter 作为 Spring 事件发布
 */
public class CacheDataChangeEvent extends RedisMessage {

	public CacheDataChangeEvent(String cacheKey) {
		super("cache_data_changed", cacheKey);
	}

	public String getCacheKey() {
		return this.msg;
	}
}
