package com.calnotor.ocp.taskcore.transmanager;

import com.calnotor.ocp.taskcore.message.Message;
import com.calnotor.ocp.taskcore.service.TaskProducer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * 事务内产生的消息: 事务提交后发出, 回滚则丢弃(由 EventDataSourceTransactionManager 调用)
 * 每个物理事务一层, 嵌套(REQUIRES_NEW)事务各自一层
 */
public class EventTransService {

    private static final ThreadLocal<Deque<List<Message>>> trans = ThreadLocal.withInitial(ArrayDeque::new);

    /**
     * 事务开始
     */
    public static void doBegin() {
        trans.get().push(new ArrayList<Message>());
    }

    /**
     * 加入消息: 在事务内则待提交后发出,不在事务内直接发出
     */
    public static void addMsg(Message msg) {
        Deque<List<Message>> stack = trans.get();
        if (stack.isEmpty()) {
            TaskProducer.getMessagehandle().produce(msg);
            return;
        }
        stack.peek().add(msg);
    }

    /**
     * 事务提交: 发出本事务的消息
     */
    public static void doCommit() {
        List<Message> msgs = pop();
        for (Message msg : msgs) {
            TaskProducer.getMessagehandle().produce(msg);
        }
    }

    /**
     * 事务回滚: 丢弃本事务的消息
     */
    public static void doRollback() {
        pop();
    }

    private static List<Message> pop() {
        Deque<List<Message>> stack = trans.get();
        List<Message> msgs = stack.isEmpty() ? new ArrayList<Message>() : stack.pop();
        if (stack.isEmpty()) {
            trans.remove();
        }
        return msgs;
    }
}
