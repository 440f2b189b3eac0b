package com.calnotor.ocp.common.task;

/**
 * Single-method interface, so a lambda can serve as the callback.
 */
public interface CallBackHandle {
    /**
     * 任务执行结束回调
     *
     * @param taskCtx taskCtx
     * @return String
     */
    String onCallBack(TaskContext taskCtx);
}
