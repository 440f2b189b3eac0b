package com.calnotor.ocp.taskcore;

import com.calnotor.ocp.taskcore.TaskTestSupport.RecordingConsumerHandle;
import com.calnotor.ocp.taskcore.config.TaskCoreConfig;
import com.calnotor.ocp.taskcore.message.DBMessageHandle;
import com.calnotor.ocp.taskcore.message.Message;
import com.calnotor.ocp.taskcore.message.MessageStatus;
import com.calnotor.ocp.taskcore.rocketmq.MqAutoConfig;
import com.calnotor.ocp.taskcore.service.MessageDupService;
import com.calnotor.ocp.taskcore.service.TaskConsumerService;
import com.calnotor.ocp.taskcore.service.TaskProducer;

import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Import;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The retry and status rules of the DB-mode pull consumer (RULE_TOPIC: 3 retries), run by calling the consumer
 * directly (the same settings as TaskMessageJobsTest, so one Spring context).
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "calnotor.task.topics=TEST_TOPIC,RULE_TOPIC",
        "calnotor.task.topic.TEST_TOPIC.handle=RecordingConsumerHandle",
        "calnotor.task.topic.RULE_TOPIC.handle=RecordingConsumerHandle",
        "calnotor.task.topic.RULE_TOPIC.beanid=RuleConsumer",
        "calnotor.task.topic.RULE_TOPIC.maxdelaytime=3"})
@Import(TaskTestSupport.class)
class TaskMessageRulesTest {

    @Autowired
    ApplicationContext ctx;
    @Autowired
    JdbcTemplate jdbc;
    @Autowired
    RecordingConsumerHandle handle;
    @Autowired
    @Qualifier("RuleConsumer")
    TaskConsumerService consumer;

    @BeforeEach
    void setUp() {
        TaskTestSupport.useContext(ctx);
        TaskTestSupport.clean(jdbc, "RULE_TOPIC");
        handle.consumed().clear();
    }

    private Map<String, Object> pending(String key) {
        List<Map<String, Object>> rows = TaskTestSupport.rows(jdbc, "task_message", key);
        assertEquals(1, rows.size());
        return rows.get(0);
    }

    private static long millis(Object dbTime) {
        if (dbTime instanceof java.time.LocalDateTime) {
            return ((java.time.LocalDateTime) dbTime).atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli();
        }
        return ((Date) dbTime).getTime();
    }

    private void makeDue(String key) {
        jdbc.update("update task_message set delaydate=? where keyvalue=?", new Date(System.currentTimeMillis() - 60000), key);
    }

    @Test
    void failingHandlerRetriesWithAGrowingDelayThenMovesTheMessageToTheErrorTable() {
        TaskProducer.produce(7L, "RULE_TOPIC", "created", "F-1", "{\"fail\":true}");
        long[] delays = new long[3];
        for (int retry = 1; retry <= 3; retry++) {
            long before = System.currentTimeMillis();
            consumer.consumer();
            Map<String, Object> row = pending("RULE_TOPIC-F-1");
            assertEquals(MessageStatus.NEW.name(), row.get("status"));
            assertEquals(retry, ((Number) row.get("retryCount")).intValue());
            assertTrue(((String) row.get("msg")).contains("handler failed for RULE_TOPIC-F-1"));
            long delay = millis(row.get("delaydate")) - before;
            assertEquals(DBMessageHandle.delaydate[retry - 1] * 1000L, delay, 1500);
            delays[retry - 1] = delay;
            // not due yet: a run now leaves it alone
            consumer.consumer();
            assertEquals(retry, handle.consumed().size());
            makeDue("RULE_TOPIC-F-1");
        }
        assertTrue(delays[0] < delays[1] && delays[1] < delays[2]);

        consumer.consumer();
        assertTrue(TaskTestSupport.rows(jdbc, "task_message", "RULE_TOPIC-F-1").isEmpty());
        List<Map<String, Object>> err = TaskTestSupport.rows(jdbc, "task_message_error", "RULE_TOPIC-F-1");
        assertEquals(1, err.size());
        assertEquals(MessageStatus.FAIL.name(), err.get(0).get("status"));
        assertEquals(4, handle.consumed().size());
    }

    @Test
    void aSecondMessageWithAnAlreadyConsumedKeyOfTheSameEnterpriseIsMarkedDup() {
        TaskProducer.produce(7L, "RULE_TOPIC", "created", "D-1", "{}");
        consumer.consumer();
        TaskProducer.produce(7L, "RULE_TOPIC", "changed", "D-1", "{}");
        consumer.consumer();
        // another enterprise's message with the same key is handled
        TaskProducer.produce(8L, "RULE_TOPIC", "created", "D-1", "{}");
        consumer.consumer();

        assertEquals(2, handle.consumed().size());
        assertTrue(TaskTestSupport.rows(jdbc, "task_message", "RULE_TOPIC-D-1").isEmpty());
        List<Map<String, Object>> done = TaskTestSupport.rows(jdbc, "task_message_success", "RULE_TOPIC-D-1");
        assertEquals(List.of("7:" + MessageStatus.DUP.name(), "7:" + MessageStatus.SUCCESS.name(), "8:" + MessageStatus.SUCCESS.name()),
                done.stream().map(r -> r.get("ent_id") + ":" + r.get("status")).sorted().toList());
    }

    @Test
    void theNameServerWithoutAProducerGroupIsDbMode() {
        new ApplicationContextRunner()
                .withPropertyValues("rocketmq.name-server=127.0.0.1:9876", "xxl.job.executor.enabled=false")
                .withBean(DataSource.class, DriverManagerDataSource::new)
                .withUserConfiguration(TaskCoreConfig.class, MqAutoConfig.class)
                .run(c -> {
                    assertInstanceOf(DBMessageHandle.class, c.getBean("MessageHandle"));
                    assertInstanceOf(MessageDupService.class, c.getBean("MessageDupService"));
                });
    }

    @Test
    void delayedMessageWaitsAndAnUnfinishedMessageOfThisNodeIsTakenUpAgain() {
        TaskProducer.produce(7L, "RULE_TOPIC", "created", "L-1", "{}", new Date(System.currentTimeMillis() + 600000), 0);
        consumer.consumer();
        assertEquals(0, handle.consumed().size());
        assertEquals(MessageStatus.NEW.name(), pending("RULE_TOPIC-L-1").get("status"));

        // left ING by this node (e.g. a crash mid-run): the next run takes it up
        String node = ctx.getBean("ConsumerRegService", com.calnotor.ocp.taskcore.consumer.IConsumerRegService.class)
                .reg("RULE_TOPIC").getConsumerkey();
        jdbc.update("update task_message set status='ING', execnode=? where keyvalue=?", node, "RULE_TOPIC-L-1");
        consumer.consumer();
        assertEquals(1, handle.consumed().size());
        assertEquals(MessageStatus.SUCCESS.name(),
                TaskTestSupport.rows(jdbc, "task_message_success", "RULE_TOPIC-L-1").get(0).get("status"));
    }

    @Test
    void messageLockIsHeldByOneHolderAndUnlockWithoutALockIsHarmless() {
        Message a = new Message();
        a.setId(42L);
        Message b = new Message();
        b.setId(42L);
        b.unLock();
        assertTrue(a.tryLock());
        assertFalse(b.tryLock());
        b.unLock();
        assertFalse(b.tryLock());
        a.unLock();
        assertTrue(b.tryLock());
        b.unLock();
    }

    @Test
    void producerRejectsMissingOrTooLongTopicKeyAndEvent() {
        String longer = "x".repeat(61);
        assertThrows(IllegalArgumentException.class, () -> TaskProducer.produce(7L, "", "e", "k", "{}"));
        assertThrows(IllegalArgumentException.class, () -> TaskProducer.produce(7L, longer, "e", "k", "{}"));
        assertThrows(IllegalArgumentException.class, () -> TaskProducer.produce(7L, "RULE_TOPIC", "e", longer, "{}"));
        assertThrows(IllegalArgumentException.class, () -> TaskProducer.produce(7L, "RULE_TOPIC", null, "k", "{}"));
    }
}
