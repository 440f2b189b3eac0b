/*
 * Mirrors each JDBC transaction begin, commit and rollback with a matching EventTransService call,
 * made after the database step.
 */
package com.calnotor.ocp.taskcore.transmanager;

import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.DefaultTransactionStatus;

public class EventDataSourceTransactionManager extends DataSourceTransactionManager {
    /**
     * 重载 DataSourceTransactionManager 的doBegin
     */
    protected void doBegin(Object transaction, TransactionDefinition definition) {
        super.doBegin(transaction, definition);
        // Runs only if super.doBegin returned without throwing.
        EventTransService.doBegin();
        logger.debug("开始事物" + transaction.toString());
    }

    /**
     * 重载DataSourceTransactionManager的doCommit
     */
    protected void doCommit(DefaultTransactionStatus status) {
        super.doCommit(status);
        logger.debug("提交事物" + status.toString());
        try {
            // Reached only after the database commit succeeded; an Exception here is logged and
            // swallowed, so the commit still stands.
            EventTransService.doCommit();
        } catch (Exception e) {
            logger.error("提交消息错误", e);
        }
    }

    /**
     * 重载DataSourceTransactionManager的doRollback
     */
    protected void doRollback(DefaultTransactionStatus status) {
        super.doRollback(status);
        logger.debug("回滚事物" + status.toString());
        try {
            // As with commit, an Exception here is only logged and does not reach the caller.
            EventTransService.doRollback();
        } catch (Exception e) {
            logger.error("取消消息错误", e);
        }
    }
}
