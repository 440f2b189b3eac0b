/*
 * Records bill operation log entries, either from a ready BillOperLogBean or from loose fields;
 * some overloads also take the bill header bean, and one also takes the session.
 */
package com.calnotor.ocp.common.billservice;

import com.calnotor.ocp.common.entity.BillOperLogBean;
import com.calnotor.ocp.common.entity.ServiceSession;

public interface BillOperLogService {

    void log(BillOperLogBean log);

    void log(long billkey, String billno, String module_id, String operate, String remark, String operator,String operator_name);

    void log(String module_id, String billno, String remark, String operate, BillAbstractHeadBean input);

    void log(String module_id, String billno, BillAbstractHeadBean input);

    void log(ServiceSession session, String module_id, String billno, String remark, String operate, BillAbstractHeadBean input);
}
