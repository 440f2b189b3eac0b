/*
 * Holds one step's identity (number, level, code, description) and links it to its parent
 * TaskContext, which keeps the results. The handler is resolved lazily: the constructor taking a
 * StepHandle stores it and derives the name from its class, while the others keep only a name that
 * getHandle looks up as a Spring bean on first use. exec runs the handler with this context, and
 * setResult and isSuccessStep delegate to the task context, so taskCtx must be set before those
 * calls.
 */
package com.calnotor.ocp.common.task;

import com.calnotor.ocp.common.util.SpringBeanFactory;

//步骤上下文环境对象，包含任务的相关数据
public class StepContext {

    int step;
    int level;

    String stepCode;
    String stepDesc;

    String handleName;
    StepHandle handle;

    TaskContext taskCtx;

    public StepContext(int step, int level, String stepCode, String stepDesc, String handleName, TaskContext taskCtx) {
        this.step = step;
        this.level = level;
        this.stepCode = stepCode;
        this.stepDesc = stepDesc;
        this.handleName = handleName;
        this.taskCtx = taskCtx;
    }

    /**
     * Leaves step and level at 0 and handle null, so the handler is looked up by handleName on
     * first use.
     */
    public StepContext(String stepCode, String handleName, TaskContext taskCtx) {
        this.stepCode = stepCode;
        this.handleName = handleName;
        this.taskCtx = taskCtx;
    }

    public StepContext(String stepCode, StepHandle handle, TaskContext taskCtx) {
        this.stepCode = stepCode;
        this.handle = handle;
        this.taskCtx = taskCtx;

        // The name is the fully qualified class name, e.g. "a.b.PayHandle", so getHandle never
        // needs a lookup for this context.
        this.handleName = handle.getClass().getName();
    }

    /**
     * 生成消息key：任务代码-任务key-步骤代码
     *
     * @return String
     */
    public String getMsgKey() {
        // E.g. task code "ORDER", task key "42" and step code "PAY" give "ORDER-42-PAY"; a null
        // part appears as the text "null".
        return taskCtx.getTaskCode() + "-" + taskCtx.getTaskKey() + "-" + getStepCode();
    }

    /**
     * 获取当前步骤号
     *
     * @return int
     */
    public int getStep() {
        return this.step;
    }

    public void setStep(int step) {
        this.step = step;
    }

    /**
     * 当前级别
     *
     * @return int
     */
    public int getLevel() {
        return this.level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * 获取当前步骤代码
     *
     * @return String
     */
    public String getStepCode() {
        return this.stepCode;
    }

    public void setStepCode(String stepCode) {
        this.stepCode = stepCode;
    }

    public String getStepDesc() {
        return this.stepDesc;
    }

    public void setStepDesc(String stepDesc) {
        this.stepDesc = stepDesc;
    }


    /**
     * 获取当前步骤处理类名称
     *
     * @return String
     */
    public String getHandleName() {
        return this.handleName;
    }

    public void setHandleName(String handleName) {
        this.handleName = handleName;
    }

    /**
     * 获取父级任务上下文环境对象
     *
     * @return TaskContext
     */
    public TaskContext getTaskCtx() {
        return this.taskCtx;
    }

    public void setTaskCtx(TaskContext taskCtx) {
        this.taskCtx = taskCtx;
    }

    /**
     * 设置处理结果
     *
     * @param result result
     */
    public void setResult(TaskResult result) {
        // Passes this so the task context can record the result against this step.
        taskCtx.setCurResult(result, this);
    }

    /**
     * 执行任务处理定义
     *
     * @return TaskResult
     */
    public TaskResult exec() {
        // Goes through getHandle, so a handler that cannot be found fails with its
        // RuntimeException before exec is called.
        return getHandle().exec(this);
    }

    /**
     * 获取任务处理定义实例
     *
     * @return StepHandle
     */
    public StepHandle getHandle() {
        if (handle == null) {
            // Only the first call performs the bean lookup; the result is cached in handle for
            // later calls.
            handle = SpringBeanFactory.getBean(handleName, StepHandle.class);
        }
        // The message names both the step code and the handler name to show which lookup failed.
        if (handle == null)
            throw new RuntimeException("没有找到步骤[" + stepCode + "]的执行器[" + handleName + "]");
        return handle;
    }

    /**
     * 判段该步骤是否执行成功
     *
     * @return boolean
     */
    public boolean isSuccessStep() {
        // Success is decided by the task context from the step code, not by any field held here.
        return taskCtx.isSuccessStep(stepCode);
    }
}
