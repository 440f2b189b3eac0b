/*
 * Holds one task record as a plain mutable bean: its identity, its place in a task tree (root key,
 * upper key, level, path), its status and run count, JSON text for the step flow and parameters,
 * and details of the current execution. Each field is package-private and has a getter and setter
 * that return or store the value unchanged, with no checks. Classes in the same package can also
 * read and write the fields directly. No field has an initializer, so object fields start as null
 * and int fields start at 0.
 */
package com.calnotor.ocp.common.task;

import java.util.Date;

/**
 * 任务实体
 */
public class TaskEntity {
    /**
     * Boxed Long, so it stays null until assigned; it is separate from taskKey.
     */
    Long entId;
    /**
     * 任务唯一id
     */
    String taskKey;

    /**
     * 任务类型
     */
    String taskType;

    /**
     * 任务编号
     */
    String taskCode;

    /**
     * 根任务key
     */
    String rootTaskKey;

    /**
     * 上级任务key
     */
    String upperTaskKey;

    /**
     * 任务层级
     */
    int taskLevel;

    /**
     * 任务路径
     */
    String taskPath;

    /**
     * 任务描述
     */
    String taskDesc;
    /**
     * 任务状态：0未开始、1已开始、10执行中、100已完成、110执行错误
     */
    int taskStatus;

    /**
     * 任务执行次数
     */
    int taskRunCount;

    /**
     * 任务信息
     */
    String taskMsg;

    /**
     * 任务业务日期
     */
    Date taskBizDate;

    /**
     * 任务流程 json定义
     */
    String stepList;

    /**
     * 任务参数 json
     */
    String param;


    //当前执行执行id
    Long curExecId;
    //当前执行开始时间
    Date curExecStart;
    //当前执行结束时间
    Date curExecEnd;

    /**
     * 已执行完成的step
     */
    String completedSteps;

    /**
     * 通知结果,任务通知结果
     */
    String notifyResult;

    public Long getEntId() {
        return entId;
    }

    public void setEntId(Long entId) {
        this.entId = entId;
    }

    public String getTaskKey() {
        return taskKey;
    }

    public void setTaskKey(String taskKey) {
        this.taskKey = taskKey;
    }

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public String getTaskCode() {
        return taskCode;
    }

    public void setTaskCode(String taskCode) {
        this.taskCode = taskCode;
    }

    public String getRootTaskKey() {
        return rootTaskKey;
    }

    public void setRootTaskKey(String rootTaskKey) {
        this.rootTaskKey = rootTaskKey;
    }

    public String getUpperTaskKey() {
        return upperTaskKey;
    }

    public void setUpperTaskKey(String upperTaskKey) {
        this.upperTaskKey = upperTaskKey;
    }

    /**
     * A primitive int, so an unset level reads as 0; nothing checks it against taskPath or
     * upperTaskKey.
     */
    public int getTaskLevel() {
        return taskLevel;
    }

    public void setTaskLevel(int taskLevel) {
        this.taskLevel = taskLevel;
    }

    public String getTaskPath() {
        return taskPath;
    }

    public void setTaskPath(String taskPath) {
        this.taskPath = taskPath;
    }

    public String getTaskDesc() {
        return taskDesc;
    }

    public void setTaskDesc(String taskDesc) {
        this.taskDesc = taskDesc;
    }

    public int getTaskStatus() {
        return taskStatus;
    }

    /**
     * Accepts any int; the codes in the field comment are not enforced, so a value such as 5 is
     * stored as given.
     */
    public void setTaskStatus(int taskStatus) {
        this.taskStatus = taskStatus;
    }

    public int getTaskRunCount() {
        return taskRunCount;
    }

    /**
     * Stores the count exactly as passed and does not increment it, so a caller must compute the
     * next value itself.
     */
    public void setTaskRunCount(int taskRunCount) {
        this.taskRunCount = taskRunCount;
    }

    public String getTaskMsg() {
        return taskMsg;
    }

    public void setTaskMsg(String taskMsg) {
        this.taskMsg = taskMsg;
    }

    public Date getTaskBizDate() {
        return taskBizDate;
    }

    /**
     * Stores the caller's Date reference without copying it, so later changes to that Date also
     * show up here.
     */
    public void setTaskBizDate(Date taskBizDate) {
        this.taskBizDate = taskBizDate;
    }

    public String getStepList() {
        return stepList;
    }

    /**
     * Keeps the JSON as raw text; it is not parsed, so malformed JSON is accepted.
     */
    public void setStepList(String stepList) {
        this.stepList = stepList;
    }

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }

    /**
     * Its backing field is declared below these accessors, which Java allows inside methods.
     */
    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    /**
     * 配置信息
     */
    String config;


    /**
     * This and the two Date fields describe only the current execution and stay null until set.
     */
    public Long getCurExecId() {
        return curExecId;
    }

    public void setCurExecId(Long curExecId) {
        this.curExecId = curExecId;
    }

    public Date getCurExecStart() {
        return curExecStart;
    }

    public void setCurExecStart(Date curExecStart) {
        this.curExecStart = curExecStart;
    }

    public Date getCurExecEnd() {
        return curExecEnd;
    }

    public void setCurExecEnd(Date curExecEnd) {
        this.curExecEnd = curExecEnd;
    }

    public String getCompletedSteps() {
        return completedSteps;
    }

    public void setCompletedSteps(String completedSteps) {
        this.completedSteps = completedSteps;
    }

    public String getNotifyResult() {
        return notifyResult;
    }

    public void setNotifyResult(String notifyResult) {
        this.notifyResult = notifyResult;
    }
}
