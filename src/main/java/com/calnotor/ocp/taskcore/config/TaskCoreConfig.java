package com.calnotor.ocp.taskcore.config;

import com.calnotor.ocp.taskcore.consumer.ConsumerRegService;
import com.calnotor.ocp.taskcore.consumer.IConsumerRegService;
import com.calnotor.ocp.taskcore.jobhandler.TaskXxlJobSpringExecutor;
import com.calnotor.ocp.taskcore.message.DBMessageHandle;
import com.calnotor.ocp.taskcore.message.IMessageHandle;
import com.calnotor.ocp.taskcore.service.IMessageDupHandle;
import com.calnotor.ocp.taskcore.service.MessageDupService;
import com.calnotor.ocp.taskcore.service.PullMessageTaskConsumer;
import com.calnotor.ocp.taskcore.service.TaskProducer;
import com.calnotor.ocp.taskcore.service.TaskUtils;
import com.calnotor.ocp.taskcore.transmanager.EventDataSourceTransactionManager;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.RuntimeBeanReference;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.util.StringUtils;

/**
 * 任务消息注册: 事务管理器(tasktransactionManager)、消费者注册、xxl-job 执行器;
 * 未配置 RocketMQ(rocketmq.name-server 及 rocketmq.producer.group) 时为数据库模式: DBMessageHandle、MessageDupService、各主题的拉取消费者
 */
@Configuration
public class TaskCoreConfig {

    private static Logger logger = Logger.getLogger(TaskCoreConfig.class);

    // 与 MqAutoConfig 的条件相反
    public static final String DB_MODE = "'${rocketmq.name-server:}'.equals('') || '${rocketmq.name-server:}'.equals('none') || '${rocketmq.producer.group:}'.equals('')";

    @Value("${calnotor.task.opentrans:N}")
    public void setOpentrans(String opentrans) {
        TaskProducer.setOpentrans(opentrans);
    }

    @Bean(name = "tasktransactionManager")
    public EventDataSourceTransactionManager tasktransactionManager(DataSource dataSource) {
        EventDataSourceTransactionManager tm = new EventDataSourceTransactionManager();
        tm.setDataSource(dataSource);
        return tm;
    }

    @Bean(name = "ConsumerRegService")
    public IConsumerRegService consumerRegService(@Value("${spring.application.name:ocp}") String appname,
                                                  @Value("${server.port:8080}") String port) {
        return new ConsumerRegService(appname, port);
    }

    @Bean(name = "MessageHandle")
    @ConditionalOnExpression(DB_MODE)
    public IMessageHandle dbMessageHandle() {
        return new DBMessageHandle();
    }

    @Bean(name = "MessageDupService")
    @ConditionalOnExpression(DB_MODE)
    public IMessageDupHandle messageDupService() {
        return new MessageDupService();
    }

    /**
     * 配置的每个主题一个拉取消费者, bean id 为 calnotor.task.topic.主题.beanid (默认 TaskConsumer_主题),
     * 消息处理器为 calnotor.task.topic.主题.handle 指定的 IConsumerHandle bean
     */
    @Bean
    @ConditionalOnExpression(DB_MODE)
    public static BeanDefinitionRegistryPostProcessor taskConsumerRegistrar(Environment env) {
        return registry -> {
            for (String topic : TaskUtils.getTopics(env)) {
                String handle = TaskUtils.getTopicProperty(env, topic, "handle", null);
                if (!StringUtils.hasText(handle)) {
                    logger.error(topic + ">>>>>>>未配置消息处理器 " + TaskUtils.TOPIC_PREFIX + topic + ".handle, 不注册消费者");
                    continue;
                }
                RootBeanDefinition bd = new RootBeanDefinition(PullMessageTaskConsumer.class);
                bd.getConstructorArgumentValues().addIndexedArgumentValue(0, new RuntimeBeanReference("ConsumerRegService"));
                bd.getConstructorArgumentValues().addIndexedArgumentValue(1, new RuntimeBeanReference(handle.trim()));
                bd.getConstructorArgumentValues().addIndexedArgumentValue(2, new RuntimeBeanReference(TaskProducer.getMessageHandleobj()));
                bd.getConstructorArgumentValues().addIndexedArgumentValue(3, new RuntimeBeanReference("MessageDupService"));
                bd.getConstructorArgumentValues().addIndexedArgumentValue(4,
                        Boolean.valueOf(TaskUtils.getTopicProperty(env, topic, "canrun", "true")));
                bd.getConstructorArgumentValues().addIndexedArgumentValue(5, topic);
                registry.registerBeanDefinition(TaskUtils.getTopicProperty(env, topic, "beanid", "TaskConsumer_" + topic), bd);
            }
        };
    }

    @Bean
    @ConditionalOnProperty(name = "xxl.job.executor.enabled", havingValue = "true", matchIfMissing = true)
    public TaskXxlJobSpringExecutor xxlJobExecutor(@Value("${xxl.job.admin.addresses:}") String adminAddresses,
                                                   @Value("${xxl.job.accessToken:}") String accessToken,
                                                   @Value("${xxl.job.executor.appname:calnotor-ocp}") String appname,
                                                   @Value("${xxl.job.executor.ip:127.0.0.1}") String ip,
                                                   @Value("${xxl.job.executor.port:18899}") int port,
                                                   @Value("${xxl.job.executor.logpath:}") String logPath,
                                                   @Value("${xxl.job.executor.logretentiondays:30}") int logRetentionDays) {
        TaskXxlJobSpringExecutor executor = new TaskXxlJobSpringExecutor();
        executor.setAdminAddresses(adminAddresses);
        executor.setAccessToken(accessToken);
        executor.setAppName(appname);
        executor.setIp(ip);
        executor.setPort(port);
        executor.setLogPath(logPath);
        executor.setLogRetentionDays(logRetentionDays);
        return executor;
    }
}
