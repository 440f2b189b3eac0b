package com.calnotor.ocp.common.autorollback;

import java.io.Serializable;

/**
 * 自动回退的一条操作数据, 交给 RollbackHandle / CustomAutoRollback 处理
 */
public class RollBackOperationData implements Serializable {

    private static final long serialVersionUID = 1L;
}
