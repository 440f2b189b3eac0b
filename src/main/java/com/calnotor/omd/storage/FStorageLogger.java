package com.calnotor.omd.storage;

import org.apache.log4j.Logger;

/**
 * 存储层SQL日志
 */
public class FStorageLogger {

    private static final Logger logger = Logger.getLogger(FStorageLogger.class);

    public void logSQLQuery(String sql) {
        if (logger.isDebugEnabled()) {
            logger.debug("SQL: " + sql);
        }
    }

    public void logSQLError(String sql, Throwable e) {
        logger.error("SQL error: " + sql + " : " + e.getMessage());
    }
}
