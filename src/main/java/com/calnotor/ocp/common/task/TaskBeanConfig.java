package com.calnotor.ocp.common.task;

import com.calnotor.ocp.common.task.impl.DbTaskRepositoryImpl;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.jdbc.DataSourceBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 任务系统的 bean: TaskPublic 按名称取 "taskDS" 数据源和 "defaultTaskRepo" 任务仓库
 */
@Configuration
public class TaskBeanConfig {

    /**
     * 任务数据源(task_list 所在库), 默认与主库相同; 不参与按类型注入, 不影响主数据源的自动配置
     */
    @Bean(name = "taskDS", defaultCandidate = false)
    public DataSource taskDS(@Value("${calnotor.task.ds.url}") String url,
                             @Value("${calnotor.task.ds.username}") String username,
                             @Value("${calnotor.task.ds.password}") String password,
                             @Value("${calnotor.task.ds.driver-class-name}") String driver) {
        return DataSourceBuilder.create().url(url).username(username).password(password).driverClassName(driver).build();
    }

    @Bean("defaultTaskRepo")
    public TaskRepository defaultTaskRepo() {
        return new DbTaskRepositoryImpl();
    }
}
