package com.calnotor.ocp.common.util;

import org.springframework.context.ApplicationContext;

/**
 * 当前应用的Spring上下文
 */
public class OcpApplicationContext {

    public static ApplicationContext getInstance() {
        return SpringBeanFactory.getContext();
    }
}
