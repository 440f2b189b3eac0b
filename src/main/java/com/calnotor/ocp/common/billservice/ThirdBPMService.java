package com.calnotor.ocp.common.billservice;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceSession;

/**
 * 第三方审核接口
 * 
 */
public interface ThirdBPMService {
	/**
	 * 是否使用第三方
	 * 
	 * @return boolean 
	 */
	boolean isEnable();
	
	/**
	 * 
	 * 提交第三方BPM进行审核
	 * 
	 * @param session
	 * @param billHeadBean 待审核的单头
	 * @param returnUrl 
	 * @throws Exception 若调用存在异常请抛出对应异常信息
	 */
	Object sumbit(ServiceSession session, BillAbstractHeadBean billHeadBean, String returnUrl) throws Exception;
	/**
	 * 
	 * 第三方BPM删除流程
	 * 
	 * @param session
	 * @param billHeadBean
	 * @throws Exception
	 */
	void repeal(ServiceSession session, BillAbstractHeadBean billHeadBean, String cancelType) throws Exception;
	/**
	 * 第三方审核异步回调接口
	 * 
	 * @param session 服务组件的会话参数，由服务组件框架提供
	 * @param parameterObject 第三方审核异步回调传入的参数，具体信息请根据第三方接口定义而定
	 * @return 根据第三方接口而定
	 * @throws Exception 若调用存在异常请抛出对应异常信息
	 */
	String callback(ServiceSession session, JSONObject parameterObject, BillCommonService billService) throws Exception;
}
