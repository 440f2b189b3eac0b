package com.calnotor.ocp.common.storage;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

/**
 * 注册存储对象: 业务库 StorageOperation、全局库 GlobalStorageOperation、任务库 StorageOperation_task,
 * 均基于 spring.datasource 的数据源(MyBatis 的 SqlSessionFactory)
 */
@Configuration
public class StorageConfig {

    @Bean("StorageOperation")
    @Primary
    public OcmFMybatisTemplate storageOperation(SqlSessionFactory sqlSessionFactory) {
        return new OcmFMybatisTemplate(sqlSessionFactory);
    }

    @Bean("GlobalStorageOperation")
    public OcmFMybatisTemplate globalStorageOperation(SqlSessionFactory sqlSessionFactory) {
        return new OcmFMybatisTemplate(sqlSessionFactory);
    }

    @Bean("StorageOperation_task")
    public OcmFMybatisTemplate taskStorageOperation(SqlSessionFactory sqlSessionFactory) {
        return new OcmFMybatisTemplate(sqlSessionFactory);
    }
}
