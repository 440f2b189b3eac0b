/*
 * Describes the outcome of a task run: a numeric code, a formatted message, timing, an optional
 * data map and the resulting TaskEntity. The static factories fill code and message from the
 * RTN_CODE templates. success measures from a supplied start time to the moment it is called.
 * isSuccess treats only the SUCCESS code as success.
 */
package com.calnotor.ocp.common.task;

import cn.hutool.core.util.StrUtil;

import java.util.Map;

public class TaskResult {

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }

    public TaskEntity getResult() {
        return result;
    }

    public void setResult(TaskEntity result) {
        this.result = result;
    }

    //消息类型
    int code;
    //消息内容
    String msg;

    //容器
    long start;
    long end;
    long elapsed;
    Map<String, Object> data;

    TaskEntity result;

    public TaskResult(int code, String msg, long start, long end, Map<String, Object> data) {
        this.code = code;
        this.msg = msg;
        this.start = start;
        this.end = end;
        this.data = data;
        // elapsed is in whole seconds, truncated by integer division. For example, start 1000 and
        // end 3500 give 2. A start of 0, as error passes, leaves elapsed at 0.
        if (start > 0) {
            this.elapsed = (end - start) / 1000;
        }
    }

    /**
     * Pairs a result code with a message template whose {} placeholders are filled in order.
     */
    enum RTN_CODE {
        SUCCESS(0, "{}执行完成:{}"),
        ERROR(100, "任务:{},发生未知错误:{}");

        int code;
        String msgTmp;

        RTN_CODE(int code, String msgTmp) {
            this.code = code;
            this.msgTmp = msgTmp;
        }

        public int getCode() {
            return code;
        }

        public String getMsgTmp() {
            return msgTmp;
        }

        /**
         * For example, SUCCESS.getMsg("DAY_INIT", "ok") yields "DAY_INIT执行完成:ok".
         */
        public String getMsg(String... msg) {
            return StrUtil.format(msgTmp, msg);
        }
    }

    /**
     * 是否成功
     *
     */
    public boolean isSuccess() {
        // Only code 0 counts as success. Any other value passed to complete, not just 100, reads
        // as failure.
        return code == RTN_CODE.SUCCESS.code;
    }

    /**
     * Error results carry no timing and no data, so elapsed stays 0.
     */
    public static TaskResult error(String msgKey, String msg) {
        return complete(RTN_CODE.ERROR.getCode(), RTN_CODE.ERROR.getMsg(msgKey, msg), 0, 0, null);
    }

    public static TaskResult complete(int msgCode, String msg, long start, long end, Map<String, Object> data) {
        return new TaskResult(msgCode, msg, start, end, data);
    }

    /**
     * end is taken at this call, so elapsed spans from the caller's start to now.
     */
    public static TaskResult success(String msgKey, String msg, long start) {
        return complete(RTN_CODE.SUCCESS.getCode(), RTN_CODE.SUCCESS.getMsg(msgKey, msg), start, System.currentTimeMillis(), null);
    }
}
