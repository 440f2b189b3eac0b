/*
 * Callback that undoes a list of recorded rollback operations.
 */
package com.calnotor.ocp.common.autorollback;

import java.util.List;

public interface RollbackHandle {
    void dorollback(List<RollBackOperationData> list);
}
