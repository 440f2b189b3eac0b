/*
 * Keeps process-wide static state for the task system: named data sources, the task repository and
 * a generator for execution ids. Data sources registered through the setters take precedence over
 * lookups. Anything not registered is fetched from the Spring bean factory by bean name. The
 * repository is resolved once on first use and then reused. The static map and field are shared by
 * every caller without synchronisation.
 */
package com.calnotor.ocp.common.task;

import cn.hutool.core.lang.Snowflake;
import cn.hutool.core.util.IdUtil;
import cn.hutool.log.StaticLog;

import com.calnotor.ocp.common.task.impl.DbTaskRepositoryImpl;
import com.calnotor.ocp.common.util.SpringBeanFactory;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

/**
 * 任务系统基本定义
 *
 */
public class TaskPublic {


    /**
     * 任务数据源
     */
    private static final Map<String, DataSource> dataSourceMap = new HashMap<>();

    /**
     * Returns the source stored by setTaskDs under key "taskDs". Otherwise it asks Spring for the
     * bean named "taskDS". The result then depends on SpringBeanFactory when no such bean exists.
     */
    public static DataSource getTaskDs() {
        if (dataSourceMap.get("taskDs") != null) {
            return dataSourceMap.get("taskDs");
        }
        //获取默认的数据源
        String taskDsName = "taskDS";
        return SpringBeanFactory.getBean(taskDsName, DataSource.class);
    }

    public static void setTaskDs(DataSource taskDs) {
        dataSourceMap.put("taskDs", taskDs);
    }

    public static void setDs(String dsName, DataSource ds) {
        dataSourceMap.put(dsName, ds);
    }

    /**
     * Registered sources win over Spring beans. A null from the factory is turned into a
     * RuntimeException naming dsName, so callers do not receive null.
     */
    public static DataSource getDs(String dsName) {
        DataSource ds = dataSourceMap.get(dsName);
        if (ds == null) {
            ds = SpringBeanFactory.getBean(dsName, DataSource.class);
            if (ds == null) {
                throw new RuntimeException("没有创建" + dsName + "数据源");
            }
        }
        return ds;
    }

    /**
     * 任务仓库
     *
     */
    private static TaskRepository taskRepo;

    /**
     * Any Throwable from the lookup selects DbTaskRepositoryImpl, for example when no bean named
     * "defaultTaskRepo" exists. The choice is cached until setTaskRepo replaces it.
     */
    public static TaskRepository getTaskRepo() {
        if (taskRepo != null) {
            return taskRepo;
        }
        String repoName = "defaultTaskRepo";
        //找不到实现类 使用默认的实现
        try {
            taskRepo = SpringBeanFactory.getBean(repoName, TaskRepository.class);
        } catch (Throwable th) {
            StaticLog.info("未找到defaultTaskRepo,使用默认的实现");
            taskRepo = new DbTaskRepositoryImpl();
        }
        return taskRepo;
    }

    public static void setTaskRepo(TaskRepository taskRepo) {
        TaskPublic.taskRepo = taskRepo;
    }

    /**
     * Hutool snowflake with both id parameters set to 3. Ids are unique from this generator, but
     * another process built with the same two values could repeat them.
     */
    private static final Snowflake ID = IdUtil.getSnowflake(3, 3);

    public static long createExecId() {
        return ID.nextId();
    }

    /**
     * TASK_TYPE 就是一类任务 这些任务由若干个任务步骤组成的
     *
     */
    public interface TASK_TYPE {
        String DAY_INIT = "DAY_INIT";
        String DAY_END = "DAY_END";
    }
}
