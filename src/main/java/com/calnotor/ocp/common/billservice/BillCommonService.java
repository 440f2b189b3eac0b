package com.calnotor.ocp.common.billservice;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.component.BaseServiceIntf;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;

/**
 * 流程审核通用服务类
 */
public interface BillCommonService extends BaseServiceIntf {
	
	/**
	 * 
	 * 生成单号
	 * 
	 * @param session
	 * @param parameterObject
	 * @return
	 * @throws Exception
	 */
	ServiceResponse applybillno(ServiceSession session, JSONObject parameterObject) throws Exception;

	/**
	 * 判断是否可以审批
	 * 
	 * @param session
	 * @param parameterObject
	 * @return ServiceResponse
	 * @throws Exception 
	 */
	ServiceResponse billaudit(ServiceSession session, JSONObject parameterObject) throws Exception;
	
	/**
	 * 判断是否可以作废
	 * 
	 * @param session
	 * @param parameterObject
	 * @return ServiceResponse
	 * @throws Exception 
	 */
	ServiceResponse billcancel(ServiceSession session, JSONObject parameterObject) throws Exception;
	
	/**
	 * 判断是否可以作废（删除）
	 * 
	 * @param session
	 * @param parameterObject
	 * @return ServiceResponse
	 * @throws Exception
	 */
	ServiceResponse billvoid(ServiceSession session, JSONObject parameterObject) throws Exception;
	/**
	 * 判断是否可以提交审核
	 * 
	 * @param session
	 * @param parameterObject
	 * @return ServiceResponse
	 * @throws Exception 
	 */
	ServiceResponse billsubmit(ServiceSession session, JSONObject parameterObject) throws Exception;
	/**
	 * 判断是否可以保存并提交审核
	 * 
	 * @param session
	 * @param parameterObject
	 * @return ServiceResponse
	 * @throws Exception 
	 */
	ServiceResponse billsaveandsubmit(ServiceSession session, JSONObject parameterObject) throws Exception;
	
	/**
	 * 启动BPM流程审核
	 * 
	 * @param session
	 * @param parameterObject
	 * @return ServiceResponse
	 * @throws Exception 
	 */
	ServiceResponse billapproval(ServiceSession session, JSONObject parameterObject) throws Exception;
	
	/**
	 * BPM流程审核退回
	 * 
	 * @param session
	 * @param parameterObject
	 * @return ServiceResponse
	 * @throws Exception 
	 */
	ServiceResponse billreject(ServiceSession session, JSONObject parameterObject) throws Exception;
	
	/**
	 * BPM流程审核撤回
	 * 
	 * @param session
	 * @param parameterObject
	 * @return ServiceResponse
	 * @throws Exception 
	 */
	ServiceResponse billrepeal(ServiceSession session, JSONObject parameterObject) throws Exception;
	
	/**
	 * BPM流程审核查询单据节点日志
	 * 
	 * @param session
	 * @param parameterObject
	 * @return ServiceResponse
	 * @throws Exception
	 */
	ServiceResponse sheetAuditLog(ServiceSession session, JSONObject parameterObject) throws Exception;
	
	/**
	 * BPM流程审核查询单据当前用户审核记录
	 * 
	 * @param session
	 * @param parameterObject
	 * @return ServiceResponse
	 * @throws Exception
	 */
	ServiceResponse getProcessList(ServiceSession session, JSONObject parameterObject) throws Exception;
	
	/**
	 * BPM流程审核查询当前节点人员信息
	 * 
	 * @param session
	 * @param parameterObject
	 * @return ServiceResponse
	 * @throws Exception
	 */
	ServiceResponse getUserList(ServiceSession session, JSONObject parameterObject) throws Exception;

	/**
	 * BPM流程审核查询当前节点人员所在的当前节点组Id信息
	 * 
	 * @param session
	 * @param parameterObject
	 * @return ServiceResponse
	 * @throws Exception
	 */
	ServiceResponse getUserGroupList(ServiceSession session, JSONObject parameterObject) throws Exception;

	/**
	 * Like the other operations here, this takes the caller's session and a JSON parameter object,
	 * returns its outcome in a ServiceResponse, and reports failure by throwing Exception.
	 */
	ServiceResponse billaddtask(ServiceSession session, JSONObject parameterObject) throws Exception;

	ServiceResponse gettask(ServiceSession session, JSONObject parameterObject) throws Exception;
	
	/**
	 * Unlike the other operations, this returns the bill head itself rather than a
	 * ServiceResponse. Its static type is the abstract head, so callers must cast to reach
	 * subclass fields. ThirdBPMService.sumbit and repeal take this same head type.
	 */
	BillAbstractHeadBean findBill(ServiceSession session, JSONObject parameterObject) throws Exception;
	
	/**
	 * 第三方流程审核接口
	 * 提交单据审核并同步审核待办
	 * 
	 * @param session
	 * @param parameterObject
	 * @return ServiceResponse
	 * @throws Exception
	 */
	ServiceResponse billsubmitforthird(ServiceSession session, JSONObject parameterObject) throws Exception;
	
	/**
	 * 第三方流程审核接口
	 * 撤销单据审核
	 * 
	 * @param session
	 * @param parameterObject
	 * @return ServiceResponse
	 * @throws Exception
	 */
	ServiceResponse billrepealforthird(ServiceSession session, JSONObject parameterObject) throws Exception;

	/**
	 * 第三方流程审核接口
	 * 单据审核结果远程回调
	 * 
	 * @param session
	 * @param parameterObject
	 * @return String
	 * @throws Exception
	 */
	String billcallbackforthird(ServiceSession session, JSONObject parameterObject)throws Exception;

	/**
	 * 第三方流程审核接口
	 * 单据审核
	 * 
	 * @param session
	 * @param parameterObject
	 * @return
	 * @throws Exception
	 */
	ServiceResponse billapproveforthird(ServiceSession session, JSONObject parameterObject)throws Exception;

	ServiceResponse getslave(ServiceSession session, JSONObject parameterObject) throws Exception;

	/**
	 * 获得发起人的任务
	 * @param session
	 * @param parameterObject
	 * @return
	 * @throws Exception
	 */
	ServiceResponse getTaskByStarter(ServiceSession session, JSONObject parameterObject)throws Exception;

	/**
	 * 获得任务上所有的人，包括发起人
	 * @param session
	 * @param parameterObject
	 * @return
	 * @throws Exception
	 */
	ServiceResponse getTaskByApprover(ServiceSession session, JSONObject parameterObject)throws Exception;

	/**
	 * 根据抄送人，获得发起的任务
	 * @param session
	 * @param parameterObject
	 * @return
	 * @throws Exception
	 */
	ServiceResponse getTaskByCc(ServiceSession session, JSONObject parameterObject)throws Exception;

	/**
	 * 根据审核人，获得发起及审核的任务
	 * @param session
	 * @param parameterObject
	 * @return
	 * @throws Exception
	 */
	ServiceResponse getTaskListByApprover(ServiceSession session, JSONObject parameterObject)throws Exception;
}
