/*
 * Singleton that reads levelled dictionary rows from table mdm_level through Hutool Db, using the
 * DataSource bean named by the MDM_DB setting. Every get call resolves the data source again and
 * runs an equality query on entity, builder type, jygs and ori_code.
 */
package com.calnotor.ocp.common.dict;

import cn.hutool.db.Db;
import cn.hutool.db.DbUtil;
import cn.hutool.db.Entity;
import cn.hutool.log.level.Level;

import com.calnotor.ocp.common.sysparam.PropertiesCommon;
import com.calnotor.ocp.common.util.SpringBeanFactory;

import java.sql.SQLException;
import java.util.List;

import javax.sql.DataSource;

/**
 * 层级字典仓库操作
 */
public class MultilevelMdmRepo {

    private static final MultilevelMdmRepo repo = new MultilevelMdmRepo();

    private static final String tableName = "mdm_level";

    public static MultilevelMdmRepo getInstance() {
        return repo;
    }

    /**
     * Each call also turns on global SQL logging at INFO. Any failure while resolving the bean is
     * rethrown as a RuntimeException that carries only the message, not the cause.
     */
    private Db getMdmDb() {
        // 按配置的数据源名称创建Db
        DbUtil.setShowSqlGlobal(true, false, true, Level.INFO);
        String dbName = PropertiesCommon.CONFIG.MDM_DB.getVal();
        try {
            DataSource ds = SpringBeanFactory.getBean(dbName, DataSource.class);
            return Db.use(ds);
        } catch (Throwable th) {
            throw new RuntimeException("获取" + dbName + "数据源失败:" + th.getMessage());
        }
    }

    public MultilevelTableBean get(long entId, String dictType, String jygs, String dictCode) {
        try {
            List<MultilevelTableBean> mdmList = getMdmDb()
                    .find(Entity.create(tableName)
                            .set("ent_id", entId)
                            .set("builder_type", dictType)
                            .set("jygs", jygs)
                            .set("ori_code", dictCode), MultilevelTableBean.class);
            // When several rows match, the first one returned is used. No sort is given, so which
            // row that is depends on the database.
            if (mdmList == null || mdmList.size() <= 0) return null;
            return mdmList.get(0);

        } catch (SQLException th) {
            // SQL errors are wrapped with the type, jygs and code of the lookup in the message.
            throw new RuntimeException("获取[" + dictType + "-" + jygs + "-" + dictCode + "]数据源失败:" + th.getMessage());
        }
    }

}
