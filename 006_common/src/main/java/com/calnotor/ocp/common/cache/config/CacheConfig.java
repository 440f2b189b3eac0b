package com.calnotor.ocp.common.cache.config;

public class CacheConfig {

    public interface CacheTimeOut {

        int Min = 60;

        int HalfHour = 1800;

        int Hour = 3600;

        int Day = 86400;

    }
}
