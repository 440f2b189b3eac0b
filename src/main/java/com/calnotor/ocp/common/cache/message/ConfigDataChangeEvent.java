/*
 * Redis message for a configuration change, carried on the config_data_changed topic: the key
 * travels in the inherited msg field and the new value travels here.
 */
package com.calnotor.ocp.common.cache.message;

/**
 * 配置数据变更消息
 */

public class ConfigDataChangeEvent extends RedisMessage{
	
	private String value; 
	
	public ConfigDataChangeEvent(String configKey,String configVal) {
		super("config_data_changed", configKey);
		this.value=configVal;
	}
	
	public String getConfigKey() {
		return this.msg;
	}
	
	public String getConfigVal() {
		return this.value;
	}
}
