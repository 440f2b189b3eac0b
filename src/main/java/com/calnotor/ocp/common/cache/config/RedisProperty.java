package com.calnotor.ocp.common.cache.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Redis 连接配置(calnotor.cache.redis.*), 时间单位毫秒
 */
@ConfigurationProperties(prefix = "calnotor.cache.redis")
public class RedisProperty {

    private String host = "127.0.0.1";
    private int port = 6379;
    private int database = 0;
    private String password;
    private int maxTotal = 8;
    private Long maxWait = 3000L;
    private int maxIdle = 8;
    private int minIdle = 0;
    private Long timeout = 5000L;
    private Long shutdown = 100L;

    public String getHost() { return host; }
    public void setHost(String host) { this.host = host; }
    public int getPort() { return port; }
    public void setPort(int port) { this.port = port; }
    public int getDatabase() { return database; }
    public void setDatabase(int database) { this.database = database; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public int getMaxTotal() { return maxTotal; }
    public void setMaxTotal(int maxTotal) { this.maxTotal = maxTotal; }
    public Long getMaxWait() { return maxWait; }
    public void setMaxWait(Long maxWait) { this.maxWait = maxWait; }
    public int getMaxIdle() { return maxIdle; }
    public void setMaxIdle(int maxIdle) { this.maxIdle = maxIdle; }
    public int getMinIdle() { return minIdle; }
    public void setMinIdle(int minIdle) { this.minIdle = minIdle; }
    public Long getTimeout() { return timeout; }
    public void setTimeout(Long timeout) { this.timeout = timeout; }
    public Long getShutdown() { return shutdown; }
    public void setShutdown(Long shutdown) { this.shutdown = shutdown; }
}
