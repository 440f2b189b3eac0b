/*
 * Declares bill operations: applying for a bill number, then submit, save-and-submit, audit,
 * approval, rejection, repeal, cancel and void. It also declares lookups for the audit log, users,
 * user groups and tasks, plus billapproveforthird and getslave. Every method takes the caller's
 * ServiceSession and a fastjson JSONObject of parameters and returns a ServiceResponse, so callers
 * can dispatch any of them the same way. Each may throw any Exception, leaving error handling to
 * the caller.
 */
package com.calnotor.ocp.common.billservice;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.component.BaseServiceIntf;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;

/**
 * Extending BaseServiceIntf means an implementation must also satisfy every method that interface
 * declares.
 */
public interface BillCommonService extends BaseServiceIntf {

	/**
	 * 申请单号
	 */
	public ServiceResponse applybillno(ServiceSession session, JSONObject jsonparam) throws Exception;

	/**
	 * 单据审核
	 */
	public ServiceResponse billaudit(ServiceSession session, JSONObject jsonparam) throws Exception;

	/**
	 * 单据取消
	 */
	public ServiceResponse billcancel(ServiceSession session, JSONObject jsonparam) throws Exception;

	/**
	 * 单据作废
	 */
	public ServiceResponse billvoid(ServiceSession session, JSONObject jsonparam) throws Exception;

	/**
	 * 单据提交
	 */
	public ServiceResponse billsubmit(ServiceSession session, JSONObject jsonparam) throws Exception;

	/**
	 * 单据保存并提交
	 */
	public ServiceResponse billsaveandsubmit(ServiceSession session, JSONObject jsonparam) throws Exception;
	
	/**
	 * 单据审批提交
	 */
	public ServiceResponse billapproval(ServiceSession session, JSONObject jsonparam) throws Exception;

	/**
	 * 审批拒绝
	 */
	public ServiceResponse billreject(ServiceSession session, JSONObject jsonparam) throws Exception;
	
	/**
	 * 审批撤销
	 */
	public ServiceResponse billrepeal(ServiceSession session, JSONObject jsonparam) throws Exception;

	/**
	 * 单据审核流程
	 */
	public ServiceResponse sheetAuditLog(ServiceSession session, JSONObject jsonparam) throws Exception;
	
	/**
	 * 获取用户列表
	 */
	public ServiceResponse getUserList(ServiceSession session, JSONObject jsonparam) throws Exception;

	/**
	 * 获取用户组列表
	 */
	public ServiceResponse getUserGroupList(ServiceSession session, JSONObject jsonparam) throws Exception;

	/**
	 * 获取任务
	 */
	public ServiceResponse gettask(ServiceSession session, JSONObject jsonparam) throws Exception;

	/**
	 * Same session-and-JSON in, ServiceResponse out contract as the documented operations; the
	 * signature fixes nothing about which keys jsonparam must hold.
	 */
	public ServiceResponse billapproveforthird(ServiceSession session, JSONObject jsonparam) throws Exception;

	public ServiceResponse getslave(ServiceSession session, JSONObject jsonparam) throws Exception;
}
