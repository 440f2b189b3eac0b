/*
 * Call-number contract: call init, then start for the first number, next to advance with a wait,
 * and complete when finished.
 */
package com.calnotor.ocp.common.callnumber;

/**
 * 用于获取线程执行的位置，集群环境时需要进行统一控制，所以本处抽像出来一个接口
 */
public interface CallNumberHandle {

    public void init();

    //启动第1次的start
    public int start(NumberInfo num);

    //在已有num基础上进行下一个叫号
    public int next(NumberInfo num, int waitSecond);

    public void complete(NumberInfo num);
}
