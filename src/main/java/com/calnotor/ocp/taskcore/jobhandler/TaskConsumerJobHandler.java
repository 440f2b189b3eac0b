/*
 * Runs as an XXL-JOB handler: the job parameter is read as a Spring bean name, the matching
 * TaskConsumerService is fetched through SpringBeanFactory, and its consumer() runs once, with the
 * outcome written to the job log and returned as SUCCESS or FAIL.
 */
package com.calnotor.ocp.taskcore.jobhandler;

import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.ocp.taskcore.service.TaskConsumerService;
import com.xxl.job.core.biz.model.ReturnT;
import com.xxl.job.core.handler.IJobHandler;
import com.xxl.job.core.handler.annotation.JobHandler;
import com.xxl.job.core.log.XxlJobLogger;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * TASK执行调度
 */
@JobHandler(value = "TaskConsumerJobHandler")
@Component
public class TaskConsumerJobHandler extends IJobHandler {

    @Override
    public ReturnT<String> execute(String beanId) throws Exception {
        XxlJobLogger.log("执行task消费定时任务");
        XxlJobLogger.log("TaskConsumerJobHandler, beanId:"+beanId);
        // The parameter is the only way to pick a consumer, so a null or empty value ends the run
        // as FAIL before any lookup.
        if (StringUtils.isEmpty(beanId)) {
            XxlJobLogger.log("TaskConsumerJobHandler, 必须配置传入参数，消费者定义beanId");
            return FAIL;
        }
        try {
            TaskConsumerService taskConsumer=SpringBeanFactory.getBean(beanId, TaskConsumerService.class);
            if(taskConsumer==null) {
                XxlJobLogger.log("TaskConsumerJobHandler, 消费执行类未定义:"+beanId);
                return FAIL;
            }
            taskConsumer.consumer();
            XxlJobLogger.log("TaskConsumerJobHandler, 执行["+beanId+"]消费者完成");
        } catch (Exception e) {
            XxlJobLogger.log("TaskConsumerJobHandler, 消费执行报错:"+e.getMessage());
            return FAIL;
        }
        return SUCCESS;
    }
}
