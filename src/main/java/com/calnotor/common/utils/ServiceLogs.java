package com.calnotor.common.utils;

import com.calnotor.ocp.common.language.MessageSourceHelper;
import org.apache.log4j.Logger;

/**
 * 公共组件的日志: 消息按 {0} 格式化, 带耗时与当前任务的日志键
 */
public class ServiceLogs {

    private static final Logger logger = Logger.getLogger(ServiceLogs.class);
    private static final ThreadLocal<String> curLogKey = new ThreadLocal<>();

    public static void setCurLogKey(String key) {
        curLogKey.set(key);
    }

    private static String text(String logType, String msg, long start, Object... args) {
        String key = curLogKey.get();
        String s = (key == null ? "" : "<" + key + ">") + "[" + logType + "] " + MessageSourceHelper.formatMessage(msg, args);
        return start > 0 ? s + " (" + (System.currentTimeMillis() - start) + "ms)" : s;
    }

    public static void debug(String logType, String msg, long start, Object... args) {
        if (logger.isDebugEnabled()) logger.debug(text(logType, msg, start, args));
    }

    public static void debuglog(String logType, String msg, long start, Object... args) {
        debug(logType, msg, start, args);
    }

    public static void info(String logType, String msg, long start, Object... args) {
        logger.info(text(logType, msg, start, args));
    }

    public static void error(String logType, Throwable e, String msg, long start, Object... args) {
        logger.error(text(logType, msg, start, args), e);
    }

    public static void errLog(String logType, Throwable e, String msg, Object... args) {
        logger.error(text(logType, msg, 0, args), e);
    }
}
