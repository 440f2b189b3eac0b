package com.calnotor.ocp.common.component;

/**
 * 无实体的服务基类: 日志与存储对象取自 BasicComponent
 */
public class BaseService extends BasicComponent {
}
