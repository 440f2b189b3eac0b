/*
 * Serves as a task callback that clears a bill row's status and memo columns. onCallBack finds the
 * row in the configured table by the task's enterprise id and by billno equal to the task key. It
 * reports the outcome as a message string instead of throwing.
 */
package com.calnotor.ocp.common.task.bill;

import cn.hutool.db.Db;
import cn.hutool.db.Entity;

import com.calnotor.ocp.common.task.CallBackHandle;
import com.calnotor.ocp.common.task.TaskContext;

import java.sql.SQLException;

import javax.sql.DataSource;

public class BillStatusCallBackHandle implements CallBackHandle {

    DataSource ds;
    String tableName;
    /**
     * Default status column name. setBillStatusCol can point the update at another column before
     * onCallBack runs.
     */
    String billStatusCol="billstatus";

    public BillStatusCallBackHandle(DataSource ds, String tableName) {
        this.ds = ds;
        this.tableName = tableName;
    }

    public DataSource getDs() {
        return ds;
    }

    public void setDs(DataSource ds) {
        this.ds = ds;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getBillStatusCol() {
        return billStatusCol;
    }

    public void setBillStatusCol(String billStatusCol) {
        this.billStatusCol = billStatusCol;
    }

    @Override
    public String onCallBack(TaskContext taskCtx) {
        try {
            // Sets both columns to empty strings on rows where ent_id and billno match. If no row
            // matches, nothing changes and the success message is still returned.
            Db.use(ds).update(Entity.create(tableName).set(billStatusCol, "").set("memo", ""),
                    Entity.create(tableName).set("ent_id", taskCtx.getEntId()).set("billno", taskCtx.getTaskKey()));
        } catch (SQLException th) {
            th.printStackTrace();
            // A database error is printed and turned into a failure message carrying the table
            // name and exception text, so the caller receives it as the callback result.
            return "更新单据表[" + tableName + "]状态错误:" + th.getMessage();
        }
        return "更新单据表[" + tableName + "]状态成功";
    }
}
