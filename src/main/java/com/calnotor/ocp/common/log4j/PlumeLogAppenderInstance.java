/*
 * Thin factory that forwards appender settings to the static createAppender methods of the lite
 * and redis appender classes. PlumeLogAppender calls it after merging defaults with its cfg JSON.
 */
package com.calnotor.ocp.common.log4j;

import java.io.Serializable;

import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.appender.AbstractAppender;

public class PlumeLogAppenderInstance {
    public PlumeLogAppenderInstance() {}

    public AbstractAppender createAppenderForLite(String name, String appName, String env, String plumelogHost,
                                                  int maxCount, String runModel, String expand,
                                                  int logQueueSize, int threadPoolSize, boolean compressor,
                                                  String model, String masterName,
                                                  Layout<? extends Serializable> layout, Filter filter) {
        // All arguments are passed through unchanged; the lite path takes plumelogHost and no
        // redis connection settings.
        return PlumeLogAppenderForLite.createAppender(name, appName, env, plumelogHost, maxCount, runModel, expand,
                logQueueSize, threadPoolSize, compressor, model, masterName,
                layout, filter);

    }

    public AbstractAppender createAppenderForRedis(String name, String appName, String env, String redisHost, String redisPort,
                                                   String redisAuth, int maxCount, String runModel, String expand,
                                                   int redisDb, int logQueueSize, int threadPoolSize,
                                                   boolean compressor, String model, String masterName,
                                                   Layout<? extends Serializable> layout, Filter filter) {

        // The redis path takes redisHost, redisPort, redisAuth and redisDb instead of
        // plumelogHost; all other settings match the lite call.
        return PlumeLogAppenderForRedis.createAppender(name, appName, env, redisHost, redisPort, redisAuth, maxCount,
                runModel, expand, redisDb, logQueueSize, threadPoolSize, compressor, model, masterName,
                layout, filter);
    }

}
