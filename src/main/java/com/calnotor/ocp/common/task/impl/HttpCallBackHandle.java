/*
 * Posts a task's outcome to a URL taken from the task parameters. If notifydata or notifyurl is
 * empty, it skips the call. Otherwise it sends a JSON body with the data and a result code, then
 * returns the serialized response, or the exception text if sending fails.
 */
package com.calnotor.ocp.common.task.impl;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.task.CallBackHandle;
import com.calnotor.ocp.common.task.TaskContext;
import com.calnotor.ocp.common.util.RestClientUtils;

import org.springframework.util.StringUtils;

public class HttpCallBackHandle implements CallBackHandle {

    @Override
    public String onCallBack(TaskContext taskCtx) {
        String resultdata;
        String notifydata = taskCtx.getParam("notifydata", false);
        String notifyurl = taskCtx.getParam("notifyurl", false);
        if (StringUtils.isEmpty(notifydata) || StringUtils.isEmpty(notifyurl)) {
            return "no config,not callback";
        }

        try {
            JSONObject param = new JSONObject();
            param.put("data", notifydata);
            // A success sends "0" and a failure sends "1000", so a failed task posts {"data":...,
            // "resultcode":"1000"}.
            param.put("resultcode", taskCtx.isSuccess() ? "0" : "1000");
            ServiceResponse response = RestClientUtils.getRestUtils().sendRequest(taskCtx.getEntId(), notifyurl, param.toJSONString());
            resultdata = JSONObject.toJSONString(response);
        } catch (Exception e) {
            // Any exception is caught, so the callback never throws. Its text becomes the returned
            // result.
            resultdata = e.toString();
        }

        return resultdata;
    }
}
