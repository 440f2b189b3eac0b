package com.calnotor.ocp.common.trans;

import com.calnotor.ocp.common.util.SpringBeanFactory;

import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * 编程式事务: 开启一个独立的新事务(REQUIRES_NEW), 由调用者回滚
 */
public class TransactionManager {

    private static PlatformTransactionManager getTransactionManager() {
        return SpringBeanFactory.getBean(PlatformTransactionManager.class);
    }

    // 开启新事务(挂起当前事务)
    public static TransactionStatus newTransaction() {
        DefaultTransactionDefinition def = new DefaultTransactionDefinition(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
        return getTransactionManager().getTransaction(def);
    }

    // 回滚事务(恢复被挂起的事务); 已完成的事务不再处理
    public static void rollback(TransactionStatus status) {
        if (status != null && !status.isCompleted()) {
            getTransactionManager().rollback(status);
        }
    }
}
