/*
 * Runs bill tasks in two calls through the shared TaskManager. entrance builds the parameters,
 * creates a task context from enterprise id, bill module id, bill number and today's date, adds
 * the step a subclass supplies, attaches notification data if present, and submits it. taskExecAft
 * later rebuilds the same parameters from a result payload, passes create the same kind of
 * arguments to query the task's result, and doTaskExecAft writes the outcome to the bill header
 * table. Status 100 sets the bill to Y, status above 100 sets it to E, and the memo field is
 * rewritten.
 */
package com.calnotor.ocp.common.task.bill;

import cn.hutool.core.date.DateUtil;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.component.BasicComponent;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.task.StepHandle;
import com.calnotor.ocp.common.task.TaskContext;
import com.calnotor.ocp.common.task.TaskManager;
import com.calnotor.ocp.common.task.TaskResult;
import com.calnotor.ocp.common.util.DataUtils;
import com.calnotor.ocp.common.util.MapUtils;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.omd.storage.FMybatisTemplate;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.util.StringUtils;

/**
 * Subclasses supply the real work by overriding createStepHandle, and may override setNotifyParam.
 */
public class BillTaskBase extends BasicComponent {

    public void entrance(ServiceSession session, JSONObject jsonparam) {
        BillKeyParam keyparam= BillKeyParam.getInstance(session,jsonparam);
        TaskContext ctx = TaskManager.getInstance().create(keyparam.ent_id, keyparam.billmoduleid, "", keyparam.billmoduleid, keyparam.getBillno(), DateUtil.formatDate(new Date()));
        StepHandle sh = createStepHandle(keyparam);
        // The base createStepHandle returns null, so without a subclass override every call stops
        // here.
        if (sh == null) throw new ServiceException("10000", "[{0}] 未定义任务步骤", keyparam.getBillmoduleid());
        ctx.addStep(sh);
        // The notify data is the whole input JSON as a string, and notifyurl is taken from the
        // same input.
        NotifyParam notifyParam=setNotifyParam(jsonparam);
        if (notifyParam != null) {
            ctx.addParam("notifydata", notifyParam.getNotifydata());
            ctx.addParam("notifyurl", notifyParam.getNotifyurl());
        }
        TaskManager.getInstance().submit(ctx);
    }

    //把任务处理结果拼接到备注信息中
    public String getnewmemo(String oldmemo, String msg, int maxlength) {
        // Text before the first "##" is the user's memo, and text after it is the last task
        // message, which gets replaced. For example, "note##old" with msg "bad" gives "note##bad",
        // and with an empty msg gives "note". "note" with msg "bad" gives "note##bad". oldmemo
        // must be non-null.
        String newmemo = "";
        int msgindex = oldmemo.indexOf("##");
        if (msgindex >= 0) {
            if (StringUtils.isEmpty(msg)) {
                newmemo = oldmemo.substring(0, msgindex);
            } else {
                newmemo = oldmemo.substring(0, msgindex).concat("##").concat(msg);
            }
        } else {
            newmemo = oldmemo.concat(StringUtils.isEmpty(msg)?"":"##".concat(msg));
        }
        // Truncates from the end; maxlength 5 turns "note##bad" into "note#", so the message can
        // be cut off entirely.
        newmemo = newmemo.substring(0, Math.min(maxlength, newmemo.length()));
        return newmemo;
    }

    //任务执行后处理
    public void taskExecAft(ServiceSession session, JSONObject jsonparam) throws Exception {

        DataUtils.getJsonData(jsonparam, "resultcode", true, null);
        String data = DataUtils.getJsonData(jsonparam, "data", true, null);
        // The data string must carry the original bill parameters, because the task key is rebuilt
        // from it.
        jsonparam = JSONObject.parseObject(data);
        BillKeyParam keyparam = BillKeyParam.getInstance(session, jsonparam);
        TaskContext ctx = TaskManager.getInstance().create(keyparam.ent_id, keyparam.billmoduleid, "", keyparam.billmoduleid, keyparam.getBillno(), DateUtil.formatDate(new Date()));
        TaskResult tr = TaskManager.getInstance().queryTaskResult(ctx);
        String msg="";
        // A missing result, an empty result or a status below 100 counts as still in progress.
        // Exactly 100 leaves msg empty, and any other status yields the error text with the task's
        // message.
        if (tr== null || StringUtils.isEmpty(tr.getResult()) || tr.getResult().getTaskStatus()<100) {
           msg="["+keyparam.getBillno()+"] 单据正在审核中，请稍后再试!";
        } else if (tr.getResult().getTaskStatus() != 100) {
           msg= "["+keyparam.getBillno()+"] 单据审核错误! \r\n"+tr.getResult().getTaskMsg();
        }
        doTaskExecAft(session,keyparam,tr,msg);
    }

    //根据任务结果更新单据状态及备注
    public void doTaskExecAft(ServiceSession session, BillKeyParam param, TaskResult tr,String msg){
        // The storage template bean is looked up by the data source name given in the parameters.
        FMybatisTemplate storage_work=SpringBeanFactory.getBean(param.getDbsource(), FMybatisTemplate.class);
        try {
            // Only finished tasks (status 100 or more) touch the bill; for unfinished ones the
            // pending msg built by the caller is not written.
            if (tr!=null && tr.getResult()!=null && tr.getResult().getTaskStatus()>=100) {
                //更新单据表
                Criteria criteria=Criteria.where("ent_id").is(param.getEnt_id()).and("billno").is(param.getBillno());
                Query query=new Query(criteria);
                // The header row is read first to get its current memo; MapUtils falls back to ""
                // when the field is missing.
                Map<String,Object> head = storage_work.selectOne(query, param.getHdtable());
                String memo = MapUtils.getString(head, param.getMemofiled(), "");
                List<String> statuslist=new ArrayList<String>();
                statuslist.add("W");
                statuslist.add("E");

                // This mutates the criteria after the select, so the update only hits bills still
                // in W or E; bills already Y are left alone.
                criteria.and("billstatus").in(statuslist);
                Update upt=new Update();
                upt.set("ph_timestamp",new Date());
                if (tr.getResult().getTaskStatus()>100) {
                    upt.set("billstatus", "E");
                    if (!StringUtils.isEmpty(param.getMemofiled())) {
                        String new_memo = getnewmemo(memo, msg, param.getMemomaxlength());
                        upt.set(param.getMemofiled(), new_memo);
                    }
                } else if (tr.getResult().getTaskStatus() == 100) {
                    // On success, getnewmemo with an empty message strips any earlier task error
                    // from the memo.
                    upt.set("billstatus", "Y");
                    if (!StringUtils.isEmpty(param.getMemofiled())) {
                        String new_memo = getnewmemo(memo, "", param.getMemomaxlength());
                        upt.set(param.getMemofiled(), new_memo);
                    }
                }
                query=new Query(criteria);
                storage_work.update(query,upt,param.getHdtable());
            }
        }  catch (Exception ex) {
            // Any failure, including a missing bean or table, becomes a ServiceException carrying
            // only the original message.
            throw new ServiceException("10000", ex.getMessage());
        } finally {
            // The template is destroyed after every call, whether or not the update succeeded.
            if (storage_work != null) {
                storage_work.destroy();
            }
        }
    }

    //由子类创建具体任务步骤
    public StepHandle createStepHandle(BillKeyParam keyparam){
        return null;
    }

    //自定义通知参数
    public NotifyParam setNotifyParam(JSONObject jsonparam){
        // The key only has to be present, so a null notifyurl value still yields a NotifyParam.
        if (jsonparam.containsKey("notifyurl")) {
            return new NotifyParam(jsonparam.toJSONString(), jsonparam.getString("notifyurl"));
        }
        return null;
    }


}
