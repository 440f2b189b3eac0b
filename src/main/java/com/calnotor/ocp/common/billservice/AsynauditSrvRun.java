/*
 * Processes at most one deferred audit entry per run call, by fetching it, running it and then
 * reporting the result.
 */
package com.calnotor.ocp.common.billservice;

import org.springframework.beans.factory.annotation.Autowired;

public class AsynauditSrvRun {
    @Autowired
    AsynauditService asynauditsrv;

    /**
     * 方法执行 步骤 gettask
     * 方法体 runtask
     * 方法体异常捕获 catch Exception 到 e e.getMessage()
     * endrun
     */
    public void run() {
        AsyncauditlistBean billinfo = asynauditsrv.gettask();
        if (null != billinfo) {
            try {
                // Any exception from runtask, or from the success endrun, leads to endrun with
                // isok false; the map that runtask returns is discarded.
                asynauditsrv.runtask(billinfo);
                asynauditsrv.endrun(billinfo, true, "");
            } catch (Exception e) {
                asynauditsrv.endrun(billinfo, false, e.getMessage());
            }
        }

    }
}
