/*
 * Empty Spring configuration ordered after the Lettuce cache-manager configuration. It imports the
 * autoload-cache management configuration so those beans are registered.
 */
package com.calnotor.ocp.common.cache.config;

import com.jarvis.cache.autoconfigure.AutoloadCacheManageConfiguration;

import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@AutoConfigureAfter(LettuceCacheCacheManagerConfiguration.class)
@Import(AutoloadCacheManageConfiguration.class) // Boot 3 不读 autoload-cache 的 spring.factories: 导入其序列化与配置项
public class FutureCacheManagerConfig {
}
