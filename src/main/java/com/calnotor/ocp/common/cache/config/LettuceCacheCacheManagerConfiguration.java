/*
 * Builds the Redis side of autoload-cache from RedisProperty values. It creates a pooled Lettuce
 * client configuration, a standalone connection factory that uses it, and an ICacheManager on top
 * of that factory. The cache-manager bean is created only when no other ICacheManager exists and a
 * RedisConnectionFactory bean is present. It opens one connection just to see whether the factory
 * yields a cluster connection, picks the cluster manager or the Spring-based manager to match, and
 * hands the connection back before returning.
 */
package com.calnotor.ocp.common.cache.config;

import com.jarvis.cache.ICacheManager;
import com.jarvis.cache.autoconfigure.AutoloadCacheProperties;
import com.jarvis.cache.redis.LettuceRedisClusterCacheManager;
import com.jarvis.cache.redis.SpringRedisCacheManager;
import com.jarvis.cache.serializer.ISerializer;

import io.lettuce.core.cluster.RedisClusterClient;

import java.lang.reflect.Field;
import java.time.Duration;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.connection.RedisPassword;
import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.lettuce.LettuceClusterConnection;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.connection.lettuce.LettucePoolingClientConfiguration;
import org.springframework.data.redis.core.RedisConnectionUtils;

@Order(1)
@Configuration
@EnableConfigurationProperties(RedisProperty.class)
@ConditionalOnClass(LettuceConnectionFactory.class)
public class LettuceCacheCacheManagerConfiguration {

	Logger log = LoggerFactory.getLogger(LettuceCacheCacheManagerConfiguration.class);
	
	@Bean
	public RedisConnectionFactory getConnectionFactory(RedisProperty redisProperty) {
		// Host, port, database index and password come straight from RedisProperty. The pooled
		// client settings come from getPoolConfig. Inside a @Configuration class that call
		// resolves to the container's bean, not a second copy.
		RedisStandaloneConfiguration config = new RedisStandaloneConfiguration();
		config.setHostName(redisProperty.getHost());
		config.setPort(redisProperty.getPort());
		config.setDatabase(redisProperty.getDatabase());
		config.setPassword(RedisPassword.of(redisProperty.getPassword()));
		return new LettuceConnectionFactory(config, getPoolConfig(redisProperty));
	}

	@Bean
	public LettucePoolingClientConfiguration getPoolConfig(RedisProperty redisProperty) {
		// At most maxTotal connections are open, between minIdle and maxIdle are kept idle, and a
		// borrow waits up to maxWait milliseconds for a free connection.
		GenericObjectPoolConfig config = new GenericObjectPoolConfig();
		config.setMaxTotal(redisProperty.getMaxTotal());
		config.setMaxWaitMillis(redisProperty.getMaxWait().intValue());
		config.setMaxIdle(redisProperty.getMaxIdle());
		config.setMinIdle(redisProperty.getMinIdle());

		// The command timeout bounds each Redis command and the shutdown timeout bounds client
		// shutdown. Both property values are read as milliseconds.
		return LettucePoolingClientConfiguration.builder()
				.poolConfig(config)
				.commandTimeout(Duration.ofMillis(redisProperty.getTimeout().intValue()))
				.shutdownTimeout(Duration.ofMillis(redisProperty.getShutdown().intValue()))
				.build();
	}

	@Bean
	@ConditionalOnMissingBean(ICacheManager.class)
	@ConditionalOnBean(RedisConnectionFactory.class)
	public ICacheManager LettuceCacheCacheManager(AutoloadCacheProperties config,
			ISerializer<Object> serializer, RedisConnectionFactory connectionFactory) {
		// The cast matches the LettuceConnectionFactory that getConnectionFactory builds. The
		// helper needs the Lettuce type to inspect the connection it hands out.
		return this.createRedisCacheManager(config, serializer, (LettuceConnectionFactory)connectionFactory);
	}


	/**
	 * Borrows one connection only to inspect its type. A LettuceClusterConnection leads to a
	 * LettuceRedisClusterCacheManager over its RedisClusterClient. Any other connection leads to a
	 * SpringRedisCacheManager over the factory itself.
	 */
	private ICacheManager createRedisCacheManager(
			AutoloadCacheProperties config,
			ISerializer<Object> serializer,
			LettuceConnectionFactory connectionFactory) {
		RedisConnection redisConnection = null;
		try {
			redisConnection = connectionFactory.getConnection();
			ICacheManager cacheManager = null;
			if (redisConnection instanceof LettuceClusterConnection) {
				LettuceClusterConnection lettuceClusterConnection = (LettuceClusterConnection) redisConnection;
				try {
					// 集群客户端未公开,通过反射获取
					Field clusterClientField = LettuceClusterConnection.class.getDeclaredField("clusterClient");
					clusterClientField.setAccessible(true);
					RedisClusterClient redisClusterClient = (RedisClusterClient) clusterClientField
							.get(lettuceClusterConnection);
					cacheManager = new LettuceRedisClusterCacheManager(redisClusterClient, serializer);
				} catch (Exception e) {
					log.error(e.getMessage(), e);
				}
			}else {
				cacheManager = new SpringRedisCacheManager(connectionFactory, serializer);
			}
			return cacheManager;
		} catch (Throwable t) {
			// Failures outside the reflection block, including from getConnection, are logged and
			// rethrown, so creating the cache-manager bean fails with them.
			log.error(t.getMessage(), t);
			throw t;
		} finally {
			// Runs on success and on failure, so the connection borrowed for the type check is
			// always returned to the factory.
			RedisConnectionUtils.releaseConnection(redisConnection, connectionFactory);
		}
	}
}
