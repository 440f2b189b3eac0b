/*
 * Holds memcached connection settings as a serializable bean with defaults and getters and
 * setters, plus named cache expiry lengths in seconds.
 */
package com.calnotor.ocp.common.cache.config;

public class CacheConfig implements java.io.Serializable {

    // memcached 连接配置(calnotor.cache.memcached.*), CacheUtilsMemcached 读取
    private String serverList = "127.0.0.1:11211";
    private int poolsize = 10;
    private int rcvbuf = 32;
    private int sndbuf = 16;
    private int timeout = 5000;
    private int merge = 150;
    private boolean heart = true;
    private boolean rebuild = false;

    public String getServerList() { return serverList; }
    public void setServerList(String serverList) { this.serverList = serverList; }
    public int getPoolsize() { return poolsize; }
    public void setPoolsize(int poolsize) { this.poolsize = poolsize; }
    public int getRcvbuf() { return rcvbuf; }
    public void setRcvbuf(int rcvbuf) { this.rcvbuf = rcvbuf; }
    public int getSndbuf() { return sndbuf; }
    public void setSndbuf(int sndbuf) { this.sndbuf = sndbuf; }
    public int getTimeout() { return timeout; }
    public void setTimeout(int timeout) { this.timeout = timeout; }
    public int getMerge() { return merge; }
    public void setMerge(int merge) { this.merge = merge; }
    public boolean isHeart() { return heart; }
    public void setHeart(boolean heart) { this.heart = heart; }
    public boolean isRebuild() { return rebuild; }
    public void setRebuild(boolean rebuild) { this.rebuild = rebuild; }

    /**
     * The values are seconds: 1800 = 30 × 60, 3600 = 60 × 60, and 86400 = 24 × 3600. Code that
     * expects other units must convert them.
     */
    public interface CacheTimeOut {

        int Min = 60;

        int HalfHour = 1800;

        int Hour = 3600;

        int Day = 86400;

    }
}
