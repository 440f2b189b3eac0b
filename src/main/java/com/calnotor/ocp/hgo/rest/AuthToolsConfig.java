package com.calnotor.ocp.hgo.rest;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 注册 AuthTools.getInstance() 取用的 bean "AuthTools", 登录信息取自配置 calnotor.hgo.auth.code / password / extData / ent_id
 */
@Configuration
public class AuthToolsConfig {

    @Bean("AuthTools")
    @ConfigurationProperties(prefix = "calnotor.hgo.auth")
    public AuthTools authTools() {
        return new AuthTools();
    }
}
