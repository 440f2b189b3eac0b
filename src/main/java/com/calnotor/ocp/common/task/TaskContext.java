/*
 * Holds the state of one task run (identity, business date, ordered steps, parameter and config
 * maps, completed step codes, and last and current execution data) and copies it into a TaskEntity
 * for persistence. The shown code implies an order of calls. Build with the constructor and the
 * addStep/addParam/addConfig chain. syncFromEntity then restores stored progress and turns the
 * stored execution into the last one, and initCurExec opens a new execution. setCurResult records
 * each step's outcome, and toTaskEntity writes the state back. Each StepContext is given this
 * context when it is created.
 */
package com.calnotor.ocp.common.task;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 任务上下文，贯穿整个任务生命周期
 */
public class TaskContext {

    Long entId;
    //任务唯一标识
    String taskKey;
    //任务类型
    String taskType;
    //任务编号
    String taskCode;
    //根任务key
    String rootTaskKey;
    //上级任务key
    String upperTaskKey;
    //任务层级
    int taskLevel;
    //任务路径
    String taskPath;
    //任务描述
    String taskDesc;
    //任务状态
    int taskStatus;
    //任务第几次执行
    int taskRunCount;
    //任务信息
    String taskMsg;
    //任务业务日期
    Date taskBizDate;
    //已执行完成的step
    List<String> completedSteps;

    //任务步骤列表
    List<StepContext> stepList;

    //当前任务参数，包含step参数
    Map<String,Object> param;

    //配置信息
    Map<String,Object> config;

    //上次执行执行id
    Long lastExecId;
    //上次执行开始时间
    Date lastExecStart;
    //上次执行结束时间
    Date lastExecEnd;

    //当前执行执行id
    Long curExecId;
    //当前执行开始时间
    Date curExecStart;
    //当前执行结束时间
    Date curExecEnd;
    //当前执行结果
    TaskResult curResult;

    /**
     * Cached persistence entity: created lazily by toTaskEntity or replaced by syncFromEntity, so
     * later writes go to the same instance.
     */
    private TaskEntity taskEntity;
    private CallBackHandle callback;

    public TaskContext() {
    }


    /**
     * Identity, config, param and business date are copied only when the entity is first created.
     * Later calls refresh only the completed steps, current execution fields, status, run count
     * and message.
     */
    public TaskEntity toTaskEntity(){
        if(taskEntity==null){
            taskEntity = new TaskEntity();
            taskEntity.setEntId(entId);
            taskEntity.setTaskCode(taskCode);
            taskEntity.setTaskDesc(taskDesc);
            taskEntity.setTaskKey(taskKey);
            taskEntity.setTaskType(taskType);
            taskEntity.setConfig(JSONUtil.toJsonStr(config));
            taskEntity.setParam(JSONUtil.toJsonStr(param));
            taskEntity.setTaskBizDate(taskBizDate);
        }
        // Serialized again on every call so newly completed steps reach the entity.
        taskEntity.setCompletedSteps(JSONUtil.toJsonStr(completedSteps));
        taskEntity.setCurExecId(curExecId);
        taskEntity.setCurExecStart(curExecStart);
        taskEntity.setCurExecEnd(curExecEnd);

        taskEntity.setTaskStatus(taskStatus);
        taskEntity.setTaskRunCount(taskRunCount);
        taskEntity.setTaskMsg(taskMsg);

        return taskEntity;
    }

    /**
     * taskName is stored as the description, and the business date string must be in a form
     * DateUtil.parseDate accepts.
     */
    public TaskContext(long entId, String taskCode, String taskName, String taskType, String taskKey, String taskBizDate) {
        this.entId = entId;
        this.taskKey = taskKey;
        this.taskType = taskType;
        this.taskCode = taskCode;
        this.taskDesc = taskName;
        this.taskBizDate = DateUtil.parseDate(taskBizDate);
    }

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

    public void setTaskStatus(int taskStatus) {
        this.taskStatus = taskStatus;
    }

    public int getTaskRunCount() {
        return taskRunCount;
    }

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

    public void setTaskBizDate(Date taskBizDate) {
        this.taskBizDate = taskBizDate;
    }

    public List<StepContext> getStepList() {
        return stepList;
    }

    public void setStepList(List<StepContext> stepList) {
        this.stepList = stepList;
    }

    public Map<String, Object> getParam() {
        // Lazily created so callers can put into the returned map directly; getConfig, by
        // contrast, may return null.
        if(param==null){
            param = new HashMap<>();
        }
        return param;
    }

    public void setParam(Map<String, Object> param) {
        this.param = param;
    }

    public Map<String, Object> getConfig() {
        return config;
    }

    public void setConfig(Map<String, Object> config) {
        this.config = config;
    }

    public Long getLastExecId() {
        return lastExecId;
    }

    public void setLastExecId(Long lastExecId) {
        this.lastExecId = lastExecId;
    }

    public Date getLastExecStart() {
        return lastExecStart;
    }

    public void setLastExecStart(Date lastExecStart) {
        this.lastExecStart = lastExecStart;
    }

    public Date getLastExecEnd() {
        return lastExecEnd;
    }

    public void setLastExecEnd(Date lastExecEnd) {
        this.lastExecEnd = lastExecEnd;
    }

    public void setCurExecId(Long curExecId) {
        this.curExecId = curExecId;
    }

    public void setCurResult(TaskResult curResult) {
        this.curResult = curResult;
    }

    public TaskResult getCurResult() {
        return curResult;
    }
    /**
     * result must be non-null. On success the step code is appended to the completed list, and a
     * null stepCtx is ignored. On failure the status becomes error (110) and the result message is
     * kept. Success leaves the status unchanged.
     */
    public void setCurResult(TaskResult result,StepContext stepCtx) {
        this.curResult = result;
        if(result.isSuccess()){
           addCompletedStep(stepCtx);
        }else{
            setTaskStatus(TASK_STATUS.error);
            setTaskMsg(result.getMsg());
        }
    }

    public Long getCurExecId() {
        return curExecId;
    }

    /**
     * Primitive overload, chosen for long arguments; the Long overload is chosen for boxed or null
     * values.
     */
    public void setCurExecId(long curExecId) {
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
    public String getMsgKey(){
        // For example, code "T1" and key "K9" give "T1-K9".
        return getTaskCode()+"-"+getTaskKey();
    }

    public boolean isComplete() {
        // Both success (100) and error (110) count as complete; not_start, started and executing
        // do not.
        return this.taskStatus >= TASK_STATUS.success;
    }
    public boolean isSuccess() {
        return this.taskStatus == TASK_STATUS.success;
    }

    public CallBackHandle getCallback() {
        return callback;
    }

    public void setCallback(CallBackHandle callback) {
        this.callback = callback;
    }

    /**
     * Codes are ordered numerically, and isComplete and syncFromEntity rely on error > success >
     * executing > started > not_start.
     */
    interface TASK_STATUS{
        int not_start = 0;
        int started = 1;
        int executing = 10;//任务执行中
        int success = 100;//完成
        int error = 110;//执行错误
    }

    //从持久化实体同步状态，出错的任务重置为已开始
    public void syncFromEntity(TaskEntity taskEntity){
        this.taskEntity = taskEntity;
        this.taskStatus = taskEntity.taskStatus;
        this.taskRunCount = taskEntity.taskRunCount;
        // A blank stored value leaves completedSteps untouched, possibly null.
        if(!StrUtil.isBlank(taskEntity.completedSteps)){
            this.completedSteps = JSONUtil.parseArray(taskEntity.completedSteps).toList(String.class);
        }

        // The stored entity's current execution becomes this context's last one, before
        // initCurExec replaces the current fields.
        this.lastExecId = taskEntity.curExecId;
        this.lastExecStart = taskEntity.curExecStart;
        this.lastExecEnd = taskEntity.curExecEnd;

        // Among the defined codes only error is above success, so a failed task restarts at
        // started (1) while a successful one stays complete.
        if(this.taskStatus>TASK_STATUS.success){
            this.taskStatus = TASK_STATUS.started;
        }
    }

    public TaskContext addParam(String key,Object val){
        if(param==null){
            param = new HashMap<>();
        }
        param.put(key,val);
        return this;
    }

    public TaskContext addConfig(String key,Object val){
        if(config==null){
            config = new HashMap<>();
        }
        config.put(key,val);
        return this;
    }

    public void addCompletedStep(StepContext stepCtx){
        if(stepCtx==null ){
            return;
        }
        if(completedSteps==null){
            completedSteps=new ArrayList<>();
        }
        // Duplicates are not checked, so a step recorded twice appears twice; isSuccessStep only
        // tests membership.
        completedSteps.add(stepCtx.stepCode);
    }

    public TaskContext addStep(StepContext stepCtx){

        if(stepList==null){
            stepList=new ArrayList<>();
        }
        // A step number of 0 means unnumbered and gets its 1-based position: with two steps
        // already listed it becomes 3. Non-zero numbers are kept even if they repeat.
        if(stepCtx.getStep()==0){
            stepCtx.setStep(stepList.size()+1);
        }
        stepList.add(stepCtx);
        return this;
    }

    public TaskContext addStep(String stepCode,String handleName){
        StepContext step = new StepContext(stepCode,handleName,this);
        addStep(step);
        return this;
    }

    public TaskContext addStep(StepHandle handle){
        StepContext step = new StepContext(handle.getStepCode(),handle,this);
        addStep(step);
        return this;
    }

    /**
     * The step's own maps are stored inside the task maps under its step code, so
     * param.get(stepCode) returns that step's parameters. Null maps are stored as values too.
     */
    public TaskContext addStep(String stepCode,String handleName,Map<String,Object> param,Map<String,Object> config){
        addStep(stepCode,handleName);
        addParam(stepCode,param);
        addConfig(stepCode,config);
        return this;
    }

    public void initCurExec(){
        // curExecEnd is not cleared here and keeps any earlier value.
        curExecId = TaskPublic.createExecId();
        curExecStart = new Date();
    }

    public boolean isSuccessStep(String stepCode){
        // True only for codes added by addCompletedStep or restored by syncFromEntity.
        if(completedSteps==null){
            return false;
        }
        if(completedSteps.contains(stepCode)){
            return true;
        }
        return false;
    }

    //获取参数并判空
    public String getParam(String key, String defVal,boolean checkBlank){
        String val = defVal;
        if(this.param!=null){
            // MapUtil.getStr converts the value to a string and falls back to defVal when the key
            // is absent.
            val = MapUtil.getStr(this.param,key,defVal);
        }
        // The check runs on the final value, so a blank default also fails: key "date" missing
        // with default "" and checkBlank true throws.
        if(checkBlank && StrUtil.isBlank(val)){
            throw new RuntimeException("参数["+key+"]不能为空");
        }
        return val;
    }
    public String getParam(String key,boolean checkBlank){
        return getParam(key,null,checkBlank);
    }
    //检查参数为空
    public void checkParamBlank(String key){
        getParam(key,null,true);
    }
}
