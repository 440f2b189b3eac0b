/*
 * Declares voucher operations keyed by a long whid: getting a voucher number, generating one from
 * a bill, and a session-based variant returning a ServiceResponse.
 */
package com.calnotor.ocp.common.billservice;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;

public interface VoucherService {
	public long getVoucherno(long whid);
	public void doGenByBill(long whid,String siteid,String billno,String billkind)throws Exception;
	public ServiceResponse genVoucherByBill(ServiceSession session,JSONObject parameterObject)throws Exception;
}
