package com.calnotor.ocp.common.datasync;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 数据同步服务 "calnotor.com.datasync" (DataSyncUtils 按此名称取用), calnotor.datasync.enabled 控制是否写同步请求
 */
@Configuration
public class DataSyncConfig {

    @Bean("calnotor.com.datasync")
    public DxpDataSync dxpDataSync(@Value("${calnotor.datasync.enabled:false}") boolean enabled) {
        DxpDataSync sync = new DxpDataSync();
        sync.setIbcanuse(enabled);
        return sync;
    }
}
