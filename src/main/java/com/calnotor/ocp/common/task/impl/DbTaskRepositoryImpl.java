/*
 * Stores task records in the task_list table of the data source from TaskPublic.getTaskDs. Every
 * update is keyed by ent_id and task_key and writes only the columns its step owns: startTask
 * writes run state and timing, uptTaskStepStatus writes progress, completeTask writes the final
 * status and end time, and uptTaskNotifyResult writes the callback outcome. An update that touches
 * no row, and any SQLException, is rethrown as a RuntimeException, so callers see a missing task
 * as a failure. getLastTaskInfo returns null.
 */
package com.calnotor.ocp.common.task.impl;

import cn.hutool.db.Db;
import cn.hutool.db.Entity;

import com.calnotor.ocp.common.task.TaskEntity;
import com.calnotor.ocp.common.task.TaskPublic;
import com.calnotor.ocp.common.task.TaskRepository;

import java.sql.SQLException;

import javax.sql.DataSource;

public class DbTaskRepositoryImpl implements TaskRepository {

    private String getTableName() {
        return "task_list";
    }

    /**
     * Looks up the data source on every call, so it must be registered before any repository
     * method runs. Otherwise a RuntimeException is thrown.
     */
    private Db getDb() {
        DataSource ds = TaskPublic.getTaskDs();
        if (ds == null) {
            throw new RuntimeException("没有创建taskDS数据源");
        }
        return Db.use(ds);
    }

    @Override
    public TaskEntity getLastTaskInfo(long entId, String taskCode) {
        return null;
    }

    @Override
    public TaskEntity getTaskInfoByTaskKey(long entId, String taskKey) {
        try {
            // A missing row comes back as null and is returned as null rather than raised as an
            // error.
            Entity rtn = getDb().get(Entity.create(getTableName()).set("ent_id", entId)
                    .set("task_key", taskKey));
            if (rtn == null) {
                return null;
            }
            return rtn.toBean(TaskEntity.class);
        } catch (SQLException th) {
            throw new RuntimeException("查询任务:" + taskKey + "时发生数据库异常", th);
        }
    }

    @Override
    public void saveTask(TaskEntity taskEntity) {
        try {
            // parseBean(bean, true, true) maps camelCase fields to underscore column names and
            // drops null fields, so unset properties are left out of the INSERT.
            getDb().insert(Entity.create(getTableName()).parseBean(taskEntity, true, true));
        } catch (SQLException th) {
            throw new RuntimeException("保存任务:" + taskEntity.getTaskKey() + "时发生数据库异常", th);
        }
    }

    @Override
    public void uptTaskStepStatus(TaskEntity taskEntity) {
        Entity record = createRecord(taskEntity, "task_status", "task_msg", "completed_steps");
        Entity where = createWhere(taskEntity);
        try {
            int row = getDb().update(record, where);
            // Zero rows means no record with this ent_id and task_key exists, for example because
            // the task was deleted while running. This is reported as an error rather than
            // ignored.
            if (row == 0) {
                throw new RuntimeException("更新执行步骤:" + taskEntity.getTaskKey() + "-" + taskEntity.getCurExecId() + "时异常,更新行数为0,可能任务被删除");
            }
        } catch (SQLException th) {
            throw new RuntimeException("更新执行步骤:" + taskEntity.getTaskKey() + "状态时发生数据库异常", th);
        }
    }

    @Override
    public void uptTaskNotifyResult(TaskEntity taskEntity) {
        Entity record = createRecord(taskEntity, "notify_result");
        Entity where = createWhere(taskEntity);
        try {
            int row = getDb().update(record, where);
            if (row == 0) {
                throw new RuntimeException("更新回调结果:" + taskEntity.getTaskKey() + "-" + taskEntity.getCurExecId() + "时异常,更新行数为0,可能任务被删除");
            }
        } catch (SQLException th) {
            throw new RuntimeException("更新回调结果:" + taskEntity.getTaskKey() + "状态时发生数据库异常", th);
        }
    }

    private Entity createWhere(TaskEntity taskEntity) {
        return Entity.create(getTableName()).set("ent_id", taskEntity.getEntId()).set("task_key", taskEntity.getTaskKey());
    }

    private Entity createRecord(TaskEntity taskEntity, String... keys) {
        // Converts the whole bean with nulls kept, then keeps only the named underscore columns,
        // so a listed field that is null is written as NULL. For example, createRecord(t,
        // "notify_result") yields a one-column record.
        return Entity.create(getTableName()).parseBean(taskEntity, true, false).filter(keys);
    }

    @Override
    public void startTask(TaskEntity taskEntity) {
        // Writes the run count, execution id and timings exactly as the caller set them on the
        // entity. Nothing is incremented here.
        Entity record = createRecord(taskEntity, "task_status", "task_run_count", "cur_exec_id", "cur_exec_start", "cur_exec_end");
        Entity where = createWhere(taskEntity);
        try {
            int row = getDb().update(record, where);
            if (row == 0) {
                throw new RuntimeException("启动任务:" + taskEntity.getTaskKey() + "时异常,更新行数为0,可能任务被删除");
            }
        } catch (SQLException th) {
            throw new RuntimeException("启动任务:" + taskEntity.getTaskKey() + "时发生数据库异常", th);
        }
    }

    @Override
    public void completeTask(TaskEntity taskEntity) {
        Entity record = createRecord(taskEntity, "task_status", "task_msg", "cur_exec_end");
        Entity where = createWhere(taskEntity);
        try {
            int row = getDb().update(record, where);
            if (row == 0) {
                throw new RuntimeException("结束任务:" + taskEntity.getTaskKey() + "时异常,更新行数为0,可能任务被删除");
            }
        } catch (SQLException th) {
            throw new RuntimeException("结束任务:" + taskEntity.getTaskKey() + "时发生数据库异常", th);
        }
    }
}
