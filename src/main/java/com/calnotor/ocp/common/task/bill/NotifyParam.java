/*
 * Carries the data and target URL of a task callback notification as two mutable strings. They are
 * set in the constructor and can be changed through setters, with no checks.
 */
package com.calnotor.ocp.common.task.bill;

//任务回调通知参数
public class NotifyParam {

    String notifydata;
    String notifyurl;

    public NotifyParam(String notifydata, String notifyurl) {
        this.notifydata = notifydata;
        this.notifyurl = notifyurl;
    }

    public String getNotifydata() {
        return notifydata;
    }

    public void setNotifydata(String notifydata) {
        this.notifydata = notifydata;
    }

    public String getNotifyurl() {
        return notifyurl;
    }

    public void setNotifyurl(String notifyurl) {
        this.notifyurl = notifyurl;
    }
}
