/*
 * Declares four log overloads: a prepared BillOperLogBean, explicit key and code fields, or a
 * BillAbstractHeadBean with bill number and status.
 */
package com.calnotor.ocp.common.billservice;

import com.calnotor.ocp.common.entity.BillOperLogBean;

public interface BillOperLogService {

	public void log(BillOperLogBean bean);

	public void log(long ph_key, String billno, String billmoduleid, String billstatus, String opcode, String opname, String remark);

	public void log(String billno, String billmoduleid, String billstatus, String remark, BillAbstractHeadBean bean);

	public void log(String billno, String billstatus, BillAbstractHeadBean bean);

}
