package com.calnotor.ocp.taskcore.autorollback;

import com.calnotor.ocp.common.autorollback.RollBackOperationData;

/**
 * 用于定制自定义类型
 */
public interface CustomAutoRollback {

    /**
     * Returned by doRollback. CONTINUE is positive yet still a failure, so compare against OK, not
     * against a non-negative value.
     */
    public interface rtncode {

        // 回退处理成功
        int OK = 0;
        // 回退处理失败结束
        int ERR = -1;
        // 回退处理失败,继续尝试下一个
        int CONTINUE = 1;

    }

    /**
     * 获取数据
     *
     * @param data
     * @return
     */
    public RollBackOperationData getMsgData(RollBackOperationData data);

    /**
     * 执行回退
     *
     * @param data
     * @return
     */
    public int doRollback(RollBackOperationData data);

    /**
     * 是否可用
     *
     * @return
     */
    public boolean ibCanUse();

}
