/*
 * Forwards approval workflow operations to external services. Each public operation passes the
 * request map and a service name from bpmservice to callBpmService. callBpmService serializes the
 * map, resolves a URL from the service name plus the map's process definition key, sends the
 * request and throws ServiceException on any non-success return code. A "WYC" process key instead
 * posts the map's "sheet" entry with its "auth" value over plain HTTP and returns null.
 */
package com.calnotor.ocp.common.bpm;

import com.alibaba.fastjson.JSON;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.HttpUtils;
import com.calnotor.ocp.common.util.RestClientUtils;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.ocp.common.util.Utils;

import java.util.Map;

import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service("BpmService")
public class BpmService {

    public static BpmService getBpmService(){
        return SpringBeanFactory.getBean("BpmService",BpmService.class);
    }

    //提交审批单据
    public ServiceResponse submit(Map<String, Object> bpmdata) throws Exception{

        // Like every wrapper below, it differs only in the service name passed to callBpmService.
        return callBpmService(bpmdata,BpmService.bpmservice.SUBMIT);
    }

    //拒绝审批单据
    public ServiceResponse reject(Map<String, Object> bpmdata) throws Exception{

        return callBpmService(bpmdata,BpmService.bpmservice.REJECT);
    }

    //审批单据
    public ServiceResponse approval(Map<String, Object> bpmdata) throws Exception{

        return callBpmService(bpmdata,BpmService.bpmservice.APPROVAL);
    }

    //撤销审批单
    public ServiceResponse repeal(Map<String, Object> bpmdata) throws Exception{

      return callBpmService(bpmdata,BpmService.bpmservice.REPEAL);
    }

    //取得当前用户待审批的任务列表
    public ServiceResponse gettask(Map<String, Object> bpmdata) throws Exception{

      return callBpmService(bpmdata,BpmService.bpmservice.GETTASK);
    }

    //取得单据审核流程
    public ServiceResponse auditlog(Map<String, Object> bpmdata) throws Exception {

        return callBpmService(bpmdata,BpmService.bpmservice.AUDITLOG);
    }

    //查询用户列表
    public ServiceResponse getuserlist(Map<String, Object> bpmdata) throws Exception {

        return callBpmService(bpmdata,BpmService.bpmservice.GETUSERLIST);
    }

    //查询用户组列表
    public ServiceResponse getgrouplist(Map<String, Object> bpmdata) throws Exception {

        return callBpmService(bpmdata,BpmService.bpmservice.GETGROUPLIST);
    }

    //加签
    public ServiceResponse addtask(Map<String, Object> bpmdata) throws Exception {

        return callBpmService(bpmdata,BpmService.bpmservice.ADDTASK);
    }

    //取得单据提交人
    public ServiceResponse getsubmitter(Map<String, Object> bpmdata) throws Exception {

        return callBpmService(bpmdata,BpmService.bpmservice.GETSUBMITTER);
    }

    //取流程列表
    public ServiceResponse processList(Map<String, Object> bpmdata) throws Exception{

        return callBpmService(bpmdata,BpmService.bpmservice.GETPROCESSLIST);
    }

    //根据发起人取得流程列表
    public ServiceResponse getTaskByStarter(Map<String, Object> bpmdata) throws Exception{

        return callBpmService(bpmdata,BpmService.bpmservice.TASKBYSTARTER);
    }

    //根据审批人取得流程列表
    public ServiceResponse getTaskByApprover(Map<String, Object> bpmdata) throws Exception{

        return callBpmService(bpmdata,BpmService.bpmservice.TASKBYAPPROVER);
    }

    //根据抄送人取得流程列表
    public ServiceResponse getTaskByCc(Map<String, Object> bpmdata) throws Exception{

        return callBpmService(bpmdata,BpmService.bpmservice.TASKBYCC);
    }

    //根据审批人查询所有待办任务
    public ServiceResponse getTaskListByApprover(Map<String, Object> bpmdata) throws Exception{

        return callBpmService(bpmdata,BpmService.bpmservice.TASKLISTBYAPPROVER);
    }

    //添加通知
    public ServiceResponse notification(Map<String, Object> bpmdata) throws Exception{

        return callBpmService(bpmdata,BpmService.bpmservice.NOTIFY);
    }

    //调用审批服务
    public ServiceResponse callBpmService(Map<String, Object> bpmdata, String service) throws Exception {

        // A fresh, empty session is sent rather than the caller's.
        ServiceSession session = new ServiceSession();
        String bpmpara = JSON.toJSONString(Utils.toNormalJSONObject(bpmdata));
        // A missing or empty processdefkey becomes "", giving a lookup name with a trailing dot
        // such as "mss.bpm.submit.".
        String processdefkey = StringUtils.isEmpty(bpmdata.get("processdefkey")) ? "" : bpmdata.get("processdefkey").toString();

        //根据不同服务的不同流程编号，能对应到不同的bpm服务地址
        String url = RestClientUtils.getRestUtils().queryServiceURI(service + "." + processdefkey);

        if (StringUtils.isEmpty(url)){
            // With no registered URI, the bare service name is passed as the URL argument.
            url = service;
        }

        //兼容原wyc的提交审批
        if(!StringUtils.isEmpty(processdefkey) && "WYC".equalsIgnoreCase(processdefkey)){

            // Both "auth" and "sheet" must be present; a missing one throws NullPointerException
            // on toString.
            String auth = bpmdata.get("auth").toString();
            bpmpara = bpmdata.get("sheet").toString();

            // The sheet text is wrapped in brackets, so a single JSON object is sent as a
            // one-element array.
            HttpUtils.doPost(url,"[" + bpmpara + "]",auth);

            // Callers of this path get null, not a response.
            return null;
        }

        ServiceResponse resp = RestClientUtils.getRestUtils().sendRequest(session,url,bpmpara);
        // 审批服务拒绝或不可达: 抛出, 单据的提交/审批不再继续(事务回滚)
        if (resp != null && !ServiceResponse.SUCCESS.equals(resp.getReturncode())) throw new ServiceException(resp.getReturncode(), resp.getReturndesc());
        return resp;
    }

    /**
     * 审批服务类型
     */
    interface bpmservice {
        /**
         * Each value is both the prefix of the URL lookup name and the fallback URL.
         */
        String APPROVAL="mss.bpm.approval";
        String REJECT="mss.bpm.reject";
        String SUBMIT="mss.bpm.submit";
        String REPEAL="mss.bpm.repeal";
        String GETTASK="mss.bpm.getusertask";
        String GETSUBMITTER="mss.bpm.getSubmitter";
        String AUDITLOG="mss.bpm.sheetAuditLog";
        String GETUSERLIST="mss.bpm.getuserlist";
        String GETGROUPLIST="mss.bpm.getusergrouplist";
        String GETPROCESSLIST="mss.bpm.getprocesslist";
        String ADDTASK="mss.bpm.addTask";
        String TASKBYSTARTER="mss.bpm.getTaskByStarter";
        String TASKBYAPPROVER="mss.bpm.getTaskByApprover";
        String TASKBYCC="mss.bpm.getTaskByCc";
        String TASKLISTBYAPPROVER="mss.bpm.getTaskListByApprover";
        String NOTIFY="mss.bpm.addNotification";
    }

}
