package com.calnotor.ocp.common.billservice;

import com.github.pagehelper.PageInterceptor;

import java.util.Properties;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 报表查询的注册: 报表服务 "ReportService"(兼容虚拟字段), 虚拟字段服务 "VirtualFieldService"(calnotor.virtualfield.*),
 * 以及 MyBatis 的分页插件(RowBounds / PageHelper.startPage 分页并统计总数)
 */
@Configuration
public class ReportConfig {

    @Bean("ReportService")
    public VirtualFieldReportServiceImpl reportService() {
        return new VirtualFieldReportServiceImpl();
    }

    @Bean("VirtualFieldService")
    @ConfigurationProperties(prefix = "calnotor.virtualfield")
    public VirtualFieldServiceImpl virtualFieldService() {
        return new VirtualFieldServiceImpl();
    }

    @Bean
    public PageInterceptor pageInterceptor() {
        Properties props = new Properties();
        props.setProperty("helperDialect", "mysql");// MariaDB
        props.setProperty("rowBoundsWithCount", "true");
        PageInterceptor interceptor = new PageInterceptor();
        interceptor.setProperties(props);
        return interceptor;
    }
}
