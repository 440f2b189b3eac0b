package com.calnotor.ocp.common.rest;

import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.language.MessageSourceHelper;
import org.apache.log4j.Logger;

/**
 * 服务日志: 调试, 错误与消息(MQ)收发日志, 消息按 {0} 格式化, 带耗时
 */
public class ServiceLogs {

    private static final Logger logger = Logger.getLogger(ServiceLogs.class);

    private static String text(String logType, String msg, long start, Object... args) {
        String s = "[" + logType + "] " + MessageSourceHelper.formatMessage(msg, args);
        return start > 0 ? s + " (" + (System.currentTimeMillis() - start) + "ms)" : s;
    }

    public static void debuglog(String logType, String msg, long start, Object... args) {
        if (logger.isDebugEnabled()) logger.debug(text(logType, msg, start, args));
    }

    public static void debuglog(ServiceSession session, String logType, String msg, long start, Object... args) {
        if (logger.isDebugEnabled()) logger.debug((session == null ? "" : "[" + session.getEnt_id() + "]") + text(logType, msg, start, args));
    }

    public static void truedebuglog(String logType, String msg, long start, Object... args) {
        logger.info(text(logType, msg, start, args));
    }

    public static void errLog(String logType, Throwable e, String msg, Object... args) {
        logger.error(text(logType, msg, 0, args), e);
    }

    public static void logSendMqStart(String topic, String key, String msg) {
        logger.info(text("MQ-SEND-START", "{0}[{1}] {2}", 0, topic, key, msg));
    }

    public static void logSendMqSuccess(String topic, String key, String result, String msg, long start) {
        logger.info(text("MQ-SEND-SUCCESS", "{0}[{1}] {2} {3}", start, topic, key, result, msg));
    }

    public static void logSendMqError(String topic, String key, String step, String error, String msg, long start) {
        logger.error(text("MQ-SEND-ERROR", "{0}[{1}] {2} {3} {4}", start, topic, key, step, error, msg));
    }

    public static void logConsumeMqError(String topic, String key, String step, String error, long start) {
        logger.error(text("MQ-CONSUME-ERROR", "{0}[{1}] {2} {3}", start, topic, key, step, error));
    }
}
