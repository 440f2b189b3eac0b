/*
 * Log4j2 appender plugin that forwards events to a delegate appender chosen by its mode attribute.
 * Only lite and redis, compared ignoring case, build a delegate; any other mode just prints a
 * notice. Settings start from defaults, and the cfg attribute may override them with JSON, with or
 * without outer braces. The constructor builds exactly one delegate through
 * PlumeLogAppenderInstance, and append later dispatches on the same mode string.
 */
package com.calnotor.ocp.common.log4j;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginElement;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;
import org.springframework.util.StringUtils;

@Plugin(name = "PlumeLogAppender", category = "Core", elementType = "appender", printObject = true)
public class PlumeLogAppender extends AbstractAppender {

    private interface ModeConstant {
        String LITE = "lite";   //lite版本
        String REDIS = "redis"; //redis版本
    }

    private AbstractAppender redisAppender;
    private AbstractAppender liteAppender;
    /**
     * Kept so append can pick the delegate that the constructor built for this mode.
     */
    private final String mode;

    protected PlumeLogAppender(String name, String appName, String env, String mode,
                               String cfg, Filter filter, Layout<? extends Serializable> layout,
                               boolean ignoreExceptions) {
        super(name, filter, layout, ignoreExceptions);
        this.mode = mode;

        // For an unrecognised mode neither delegate is created, so later appends are dropped.
        if (!ModeConstant.LITE.equalsIgnoreCase(mode) && !ModeConstant.REDIS.equalsIgnoreCase(mode)) {
            System.out.println("PlumeLogAppender ignore.");
        } else {
            System.out.println("PlumeLogAppender mode: " + mode);
            System.out.println("PlumeLogAppender app : " + appName);
            System.out.println("PlumeLogAppender env : " + env);

            // Defaults stay in force when cfg is empty or a key is absent; redisPort, redisAuth,
            // runModel, expand and masterName stay null unless set.
            String runModel = null;
            String expand = null;
            int maxCount = 100;
            int logQueueSize = 10000;
            int threadPoolSize = 1;
            boolean compressor = false;
            String plumelogHost = "plumeloghost:8891";
            String redisHost = "pluemlogredis:6379";
            String redisPort = null;
            String redisAuth = null;
            int redisDb = 0;
            String model = "standalone";
            String masterName = null;
            if (!StringUtils.isEmpty(cfg)) {
                // cfg may be written without braces, for example "maxCount":50 becomes
                // {"maxCount":50} before parsing.
                if (!cfg.startsWith("{")) {
                    cfg = "{" + cfg + "}";
                }
                JSONObject json = JSONObject.parseObject(cfg);
                System.out.println("PlumeLogAppender cfg : " + json.toJSONString());

                if(json.containsKey("runModel")) {
                    runModel = json.getString("runModel");
                }
                if(json.containsKey("expand")) {
                    expand = json.getString("expand");
                }
                if(json.containsKey("maxCount")) {
                    maxCount = json.getInteger("maxCount");
                }
                if(json.containsKey("logQueueSize")) {
                    logQueueSize = json.getInteger("logQueueSize");
                }
                if(json.containsKey("threadPoolSize")) {
                    threadPoolSize = json.getInteger("threadPoolSize");
                }
                if(json.containsKey("compressor")) {
                    compressor = json.getBoolean("compressor");
                }
                if(json.containsKey("model")) {
                    model = json.getString("model");
                }
                if(json.containsKey("plumelogHost")) {
                    plumelogHost = json.getString("plumelogHost");
                }
                if(json.containsKey("redisHost")) {
                    redisHost = json.getString("redisHost");
                }
                if(json.containsKey("redisPort")) {
                    redisPort = json.getString("redisPort");
                }
                if(json.containsKey("redisAuth")) {
                    redisAuth = json.getString("redisAuth");
                }
                if(json.containsKey("redisDb")) {
                    redisDb = json.getInteger("redisDb");
                }
                if(json.containsKey("masterName")) {
                    masterName = json.getString("masterName");
                }
            }
            // Only the delegate for the active mode is built; the other field stays null.
            if(ModeConstant.LITE.equalsIgnoreCase(mode)) {
                liteAppender = new PlumeLogAppenderInstance().createAppenderForLite(name, appName, env, plumelogHost, maxCount,
                        runModel, expand, logQueueSize, threadPoolSize, compressor,
                        model, masterName, layout, filter);
            } else {
                if (ModeConstant.REDIS.equalsIgnoreCase(mode)) {
                    redisAppender = new PlumeLogAppenderInstance().createAppenderForRedis(name, appName, env, redisHost, redisPort,
                            redisAuth, maxCount, runModel, expand, redisDb, logQueueSize,
                            threadPoolSize, compressor, model, masterName, layout, filter);
                }
            }
        }
    }

    @PluginFactory
    public static PlumeLogAppender createAppender(
            @PluginAttribute("name") String name,
            @PluginAttribute("appName") String appName,
            @PluginAttribute("env") String env,
            @PluginAttribute("mode") String mode,
            @PluginAttribute("cfg") String cfg,
            @PluginElement("Layout") Layout<? extends Serializable> layout,
            @PluginElement("Filter") Filter filter) {

        // ignoreExceptions is always true for appenders created from configuration.
        return new PlumeLogAppender(name, appName, env, mode, cfg, filter, layout, true);
    }

    @Override
    public void append(LogEvent logEvent) {
        // Dispatch uses the same case-insensitive test as the constructor, so the delegate called
        // here is always the one that was built.
        if (ModeConstant.LITE.equalsIgnoreCase(mode)) {
            liteAppender.append(logEvent);
        } else if (ModeConstant.REDIS.equalsIgnoreCase(mode)) {
            redisAppender.append(logEvent);
        }
    }
}
