package com.calnotor.ocp;

import com.calnotor.ocp.common.proxy.ServiceRestHealth;
import com.calnotor.ocp.common.rest.ServiceApplicationReflect;
import org.glassfish.jersey.CommonProperties;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

/**
 * OCP 服务的启动类: 扫描 com.calnotor, 以 Jersey 提供 ServiceApplicationReflect 的资源与健康检查
 */
@SpringBootApplication(scanBasePackages = "com.calnotor", excludeName = {
        "org.springframework.boot.autoconfigure.mongo.MongoAutoConfiguration",
        "org.springframework.boot.autoconfigure.data.mongo.MongoDataAutoConfiguration",
        "org.springframework.boot.autoconfigure.data.mongo.MongoRepositoriesAutoConfiguration"})
public class OcpApplication {

    public static void main(String[] args) {
        SpringApplication.run(OcpApplication.class, args);
    }

    @Bean
    public ResourceConfig jerseyConfig() {
        ResourceConfig config = new ResourceConfig(new ServiceApplicationReflect().getClasses());
        config.register(ServiceRestHealth.class);
        config.register(MultiPartFeature.class);// multipart 上传(ServiceRestReflect.upload)
        // fastjson 1.2 brings a javax (JAX-RS 2) auto-discoverable that Jersey 3 cannot load
        config.property(CommonProperties.FEATURE_AUTO_DISCOVERY_DISABLE, true);
        config.property(CommonProperties.METAINF_SERVICES_LOOKUP_DISABLE, true);
        return config;
    }
}
