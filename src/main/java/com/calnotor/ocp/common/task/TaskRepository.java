package com.calnotor.ocp.common.task;

/**
 * 任务持久化
 * 
 *
 */
public interface TaskRepository {

    /**
     * 加载上一次任务
     */
    public TaskEntity getLastTaskInfo(long entId, String taskType);

    /**
     * 根据taskKey加载任务
     * 
     */
    public TaskEntity getTaskInfoByTaskKey(long entId, String taskKey);

    /**
     * 创建新任务
     * 
     */
    public void saveTask(TaskEntity entity);
    
    /**
     * 更新任务步骤结果
     * 
     */
    public void uptTaskStepStatus(TaskEntity entity);

    /**
     * 更新任务通知结果
     */
    public void uptTaskNotifyResult(TaskEntity entity);

    /**
     * 更新任务开始
     */
    public void startTask(TaskEntity entity);

    /**
     * 更新任务完成
     */
    public void completeTask(TaskEntity entity);
}
