package com.calnotor.ocp.taskcore.consumer;

import java.net.InetAddress;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * 单节点的消费者注册: 节点主键 = 应用名@主机名:端口, 重启后同一节点取回自己未完成(ING)的消息
 */
public class ConsumerRegService implements IConsumerRegService {

    private static Logger logger = Logger.getLogger(ConsumerRegService.class);

    // 节点名(应用名@主机名:端口)
    private final String nodename;

    public ConsumerRegService(String appname, String port) {
        String host;
        try {
            host = InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            logger.warn("获取主机名失败,使用localhost", e);
            host = "localhost";
        }
        this.nodename = appname + "@" + host + ":" + port;
    }

    @Override
    public ConsumerReg reg(String topic) {
        ConsumerReg reg = new ConsumerReg();
        reg.setConsumerkey(nodename);
        reg.setTopic(topic);
        reg.setStatus("Y");
        reg.setLastdate(new Date());
        return reg;
    }
}
