package com.calnotor.ocp.common.task;

/**
 * @Title: StepHandle
 * @Package com.calnotor.ocp.common.task
 * @Description: 步骤的执行器定义接口
 */
public interface StepHandle {

    /**
     * 步骤执行程序，根据步骤上下文执行并返回处理结果
     *
     * @param ctx ctx
     * @return TaskResult
     */
    TaskResult exec(StepContext ctx);

    /**
     * 获取当前步骤代码
     *
     * @return String
     */
    String getStepCode();
}
