package com.calnotor.ocp.taskcore.service;

import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.ocp.taskcore.message.MessageConfig;

import java.util.ArrayList;
import java.util.List;

import org.springframework.core.env.Environment;
import org.springframework.util.StringUtils;

/**
 * 消息配置(取自配置文件):
 * calnotor.task.topics=主题1,主题2 (拉取消费的主题)
 * calnotor.task.topic.主题.xxx=值 (xxx 为 MessageConfig 的属性, 及 handle/beanid/canrun)
 */
public class TaskUtils {

    public static final String TOPICS = "calnotor.task.topics";

    public static final String TOPIC_PREFIX = "calnotor.task.topic.";

    // 未配置时的最大重试次数
    public static final int DEFAULT_MAXDELAYTIME = 10;

    /**
     * 配置的消费主题
     */
    public static List<String> getTopics(Environment env) {
        List<String> rtn = new ArrayList<String>();
        for (String topic : StringUtils.commaDelimitedListToStringArray(env.getProperty(TOPICS, ""))) {
            if (StringUtils.hasText(topic) && !rtn.contains(topic.trim())) {
                rtn.add(topic.trim());
            }
        }
        return rtn;
    }

    /**
     * 主题的配置项
     */
    public static String getTopicProperty(Environment env, String topic, String name, String defaultValue) {
        return env.getProperty(TOPIC_PREFIX + topic + "." + name, defaultValue);
    }

    /**
     * 获取消息配置,主题未配置时返回null
     */
    public static MessageConfig getMessageConfigbyTopic(String topic) {
        Environment env = SpringBeanFactory.getContext().getEnvironment();
        if (!getTopics(env).contains(topic)) {
            return null;
        }
        MessageConfig mc = new MessageConfig();
        mc.setTopic(topic);
        mc.setEvent(getTopicProperty(env, topic, "event", null));
        mc.setDatamap(getTopicProperty(env, topic, "datamap", null));
        mc.setCron(getTopicProperty(env, topic, "cron", null));
        mc.setMaxdelaytime(Integer.parseInt(getTopicProperty(env, topic, "maxdelaytime", String.valueOf(DEFAULT_MAXDELAYTIME))));
        mc.setDelaysecs(Integer.parseInt(getTopicProperty(env, topic, "delaysecs", "0")));
        mc.setTopicstatus(getTopicProperty(env, topic, "topicstatus", null));
        mc.setPagesize(Integer.parseInt(getTopicProperty(env, topic, "pagesize", "0")));
        mc.setExectype(getTopicProperty(env, topic, "exectype", null));
        mc.setAstopic(getTopicProperty(env, topic, "astopic", null));
        return mc;
    }
}
