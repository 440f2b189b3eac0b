/*
 * Callback that performs one deferred audit entry and may throw.
 */
package com.calnotor.ocp.common.billservice;

public interface ExecAsynaudit {

    public void doasynaudit(AsyncauditlistBean billinfo) throws Exception;
}
