package com.calnotor.ocp.common.cache.config;

import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.context.annotation.Configuration;

@Configuration
@AutoConfigureAfter(LettuceCacheCacheManagerConfiguration.class)
public class FutureCacheManagerConfig {
}
