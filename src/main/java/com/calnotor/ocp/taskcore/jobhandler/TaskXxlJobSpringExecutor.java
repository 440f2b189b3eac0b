package com.calnotor.ocp.taskcore.jobhandler;

import com.xxl.job.core.executor.impl.XxlJobSpringExecutor;
import com.xxl.job.core.handler.IJobHandler;
import com.xxl.job.core.handler.annotation.JobHandler;

import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.context.ApplicationContext;
import org.springframework.core.annotation.AnnotationUtils;

/**
 * xxl-job 执行器: 所有单例创建后, 注册 @JobHandler 的 bean 并启动执行器.
 * (XxlJobSpringExecutor 在自身初始化时即取出容器内全部 bean, 并初始化需要 groovy 的 GlueFactory; 此处只支持 BEAN 模式)
 * 端口已被占用(如同一进程内已有执行器)时只记录错误, 不影响应用启动; 未启动的执行器关闭时不做处理.
 */
public class TaskXxlJobSpringExecutor extends XxlJobSpringExecutor implements SmartInitializingSingleton {

    private static Logger logger = Logger.getLogger(TaskXxlJobSpringExecutor.class);

    private ApplicationContext context;

    private boolean started = false;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        super.setApplicationContext(applicationContext);
        this.context = applicationContext;
    }

    @Override
    public void afterPropertiesSet() {
    }

    @Override
    public void afterSingletonsInstantiated() {
        Map<String, Object> beans = context.getBeansWithAnnotation(JobHandler.class);
        for (Object bean : beans.values()) {
            if (bean instanceof IJobHandler) {
                JobHandler jh = AnnotationUtils.findAnnotation(AopUtils.getTargetClass(bean), JobHandler.class);
                registJobHandler(jh.value(), (IJobHandler) bean);
            }
        }
        try {
            start();
            started = true;
        } catch (Exception e) {
            logger.error("xxl-job 执行器启动失败: " + e.getMessage(), e);
        }
    }

    @Override
    public void destroy() {
        if (started) {
            super.destroy();
        }
    }
}
