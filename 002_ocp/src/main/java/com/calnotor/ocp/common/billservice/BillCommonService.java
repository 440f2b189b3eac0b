package com.calnotor.ocp.common.billservice;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.component.BaseServiceIntf;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;

/**
 * Bill lifecycle operations exposed as services. Every method takes the caller's session and a
 * JSON parameter object and answers with a ServiceResponse, so parameter names are checked at run
 * time, not by the compiler. applybillno is the only one whose required keys are documented here.
 * All methods declare Exception, so callers must handle thrown failures as well as the outcome
 * carried in the response. billapproveforthird sets auditor, audit time, modifier, modification
 * time and status in one call for approvals from another system. Status values are listed on
 * BillAbstractHeadBean.billstatus.
 */
public interface BillCommonService extends BaseServiceIntf {
    
    /**
     * 单据申请单据号
     * @param session
     * @param param 具体参考AbstractEntityBean的属性，必传 modulid billcount
     * @return
     * @throws Exception
     */
    public ServiceResponse applybillno(ServiceSession session, JSONObject param) throws Exception;

    /**
     * 单据审核
     * @param session
     * @param param
     * @return
     * @throws Exception
     */
    public ServiceResponse billaudit(ServiceSession session, JSONObject param) throws Exception;

    /**
     * 单据撤单
     * @param session
     * @param param
     * @return
     * @throws Exception
     */
    public ServiceResponse billcancel(ServiceSession session, JSONObject param) throws Exception;

    /**
     * 单据作废
     * @param session
     * @param param
     * @return
     * @throws Exception
     */
    public ServiceResponse billvoid(ServiceSession session, JSONObject param) throws Exception;

    /**
     * 单据提交
     * @param session
     * @param param
     * @return
     * @throws Exception
     */
    public ServiceResponse billsubmit(ServiceSession session, JSONObject param) throws Exception;

    /**
     * 单据保存并提交
     * @param session
     * @param param
     * @return
     * @throws Exception
     */
    public ServiceResponse billsaveandsubmit(ServiceSession session, JSONObject param) throws Exception;

    /**
     * 单据准审批
     * @param session
     * @param param
     * @return
     * @throws Exception
     */
    public ServiceResponse billapproval(ServiceSession session, JSONObject param) throws Exception;

    /**
     * 单据退回
     * @param session
     * @param param
     * @return
     * @throws Exception
     */
    public ServiceResponse billreject(ServiceSession session, JSONObject param) throws Exception;

    /**
     * 单据撤销
     * @param session
     * @param param
     * @return
     * @throws Exception
     */
    public ServiceResponse billrepeal(ServiceSession session, JSONObject param) throws Exception;

    /**
     * 根据单号查看单据日志
     * @param session
     * @param param
     * @return
     * @throws Exception
     */
    public ServiceResponse sheetAuditLog(ServiceSession session, JSONObject param) throws Exception;

    /**
     * 获取当前用户所待处理的任务
     * @param session
     * @param param
     * @return
     * @throws Exception
     */
    public ServiceResponse getProcessList(ServiceSession session, JSONObject param) throws Exception;

    /**
     * 获取用户列表
     * @param session
     * @param param
     * @return
     * @throws Exception
     */
    public ServiceResponse getUserList(ServiceSession session, JSONObject param) throws Exception;

    /**
     * 获取用户组列表
     * @param session
     * @param param
     * @return
     * @throws Exception
     */
    public ServiceResponse getUserGroupList(ServiceSession session, JSONObject param) throws Exception;

    /**
     * 增加任务
     * @param session
     * @param param
     * @return
     * @throws Exception
     */
    public ServiceResponse billaddtask(ServiceSession session, JSONObject param) throws Exception;

    /**
     * 从tasklist中获取任务
     * @param session
     * @param param
     * @return
     * @throws Exception
     */
    public ServiceResponse gettask(ServiceSession session, JSONObject param) throws Exception;

    /**
     * 用于异构系统的审批，设置包括审核者，审核时间，修改者，修改时间，状态
     * @param session
     * @param param
     * @return
     * @throws Exception
     */
    public ServiceResponse billapproveforthird(ServiceSession session, JSONObject param) throws Exception;
    

}
