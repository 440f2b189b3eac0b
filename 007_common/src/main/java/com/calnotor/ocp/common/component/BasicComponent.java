package com.calnotor.ocp.common.component;

import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.omd.storage.FStorageOperations;

import org.apache.log4j.Logger;

/**
 * 组件基类: 存储对象的取得与日志
 */
public class BasicComponent {

    /** 业务库存储对象 */
    public static final String StorageOperation       = "StorageOperation";
    /** 全局(配置)库存储对象 */
    public static final String GlobalStorageOperation = "GlobalStorageOperation";

    protected Logger logger = null;

    public Logger getLogger() {
        if (logger == null) {
            logger = Logger.getLogger(getClass().getName());
        }
        return logger;
    }

    /**
     * 业务库存储对象
     */
    public FStorageOperations getStorageOperations() {
        return getStorageOperations(StorageOperation, FStorageOperations.class);
    }

    /**
     * 业务库存储对象,按类型取
     */
    public <T> T getStorageOperations(Class<T> clazz) {
        return getStorageOperations(StorageOperation, clazz);
    }

    /**
     * 指定名称的存储对象
     */
    public <T> T getStorageOperations(String name, Class<T> clazz) {
        return SpringBeanFactory.getBean(name, clazz);
    }

    /**
     * 全局(配置)库存储对象
     */
    public <T> T getGlobalStorageOperations(Class<T> clazz) {
        return getStorageOperations(GlobalStorageOperation, clazz);
    }
}
