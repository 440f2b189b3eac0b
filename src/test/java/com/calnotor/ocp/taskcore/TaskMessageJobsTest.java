package com.calnotor.ocp.taskcore;

import com.calnotor.ocp.taskcore.TaskTestSupport.RecordingConsumerHandle;
import com.calnotor.ocp.taskcore.TaskTestSupport.Trigger;
import com.calnotor.ocp.taskcore.message.MessageStatus;
import com.calnotor.ocp.taskcore.service.TaskProducer;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Import;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The task-message jobs in DB mode: produce, then the xxl-job admin stand-in triggers TaskConsumerJobHandler.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "calnotor.task.topics=TEST_TOPIC,RULE_TOPIC",
        "calnotor.task.topic.TEST_TOPIC.handle=RecordingConsumerHandle",
        "calnotor.task.topic.RULE_TOPIC.handle=RecordingConsumerHandle",
        "calnotor.task.topic.RULE_TOPIC.beanid=RuleConsumer",
        "calnotor.task.topic.RULE_TOPIC.maxdelaytime=3"})
@Import(TaskTestSupport.class)
class TaskMessageJobsTest {

    @Autowired
    ApplicationContext ctx;
    @Autowired
    JdbcTemplate jdbc;
    @Autowired
    RecordingConsumerHandle handle;
    @Autowired
    @Qualifier("tasktransactionManager")
    PlatformTransactionManager tasktransactionManager;

    @BeforeEach
    void setUp() {
        TaskTestSupport.useContext(ctx);
        TaskTestSupport.clean(jdbc, "TEST_TOPIC");
        handle.consumed().clear();
    }

    @Test
    void producedMessageIsConsumedWhenTheAdminTriggersTheConsumer() throws Exception {
        TaskProducer.produce(7L, "TEST_TOPIC", "created", "A-1", "{\"no\":\"A-1\"}");
        List<Map<String, Object>> stored = TaskTestSupport.rows(jdbc, "task_message", "TEST_TOPIC-A-1");
        assertEquals(1, stored.size());
        assertEquals(MessageStatus.NEW.name(), stored.get(0).get("status"));
        assertEquals(7L, ((Number) stored.get(0).get("ent_id")).longValue());

        Trigger t = TaskTestSupport.trigger("TaskConsumerJobHandler", "TaskConsumer_TEST_TOPIC");
        assertEquals(0, t.exit(), t.output());

        assertEquals(1, handle.consumed().size());
        assertEquals("{\"no\":\"A-1\"}", handle.consumed().get(0).getData());
        assertEquals("created", handle.consumed().get(0).getEvent());
        assertTrue(TaskTestSupport.rows(jdbc, "task_message", "TEST_TOPIC-A-1").isEmpty());
        List<Map<String, Object>> done = TaskTestSupport.rows(jdbc, "task_message_success", "TEST_TOPIC-A-1");
        assertEquals(1, done.size());
        assertEquals(MessageStatus.SUCCESS.name(), done.get(0).get("status"));
    }

    @Test
    void messageProducedInATransactionGoesOutOnCommitOnlyAndNeverOnRollback() {
        String was = TaskProducer.getOpentrans();
        TaskProducer.setOpentrans("Y");
        try {
            TransactionTemplate tx = new TransactionTemplate(tasktransactionManager);
            tx.executeWithoutResult(status -> {
                TaskProducer.produce(7L, "TEST_TOPIC", "created", "RB-1", "{}");
                status.setRollbackOnly();
            });
            assertTrue(TaskTestSupport.rows(jdbc, "task_message", "TEST_TOPIC-RB-1").isEmpty());

            tx.executeWithoutResult(status -> {
                TaskProducer.produce(7L, "TEST_TOPIC", "created", "CM-1", "{}");
                assertTrue(TaskTestSupport.rows(jdbc, "task_message", "TEST_TOPIC-CM-1").isEmpty());
            });
            assertEquals(1, TaskTestSupport.rows(jdbc, "task_message", "TEST_TOPIC-CM-1").size());
        } finally {
            TaskProducer.setOpentrans(was);
        }
        assertTrue(TaskTestSupport.rows(jdbc, "task_message", "TEST_TOPIC-RB-1").isEmpty());
    }

    @Test
    void jobHandlerAnswersFailForAnEmptyParameterOrAnUnknownBeanId() throws Exception {
        Trigger empty = TaskTestSupport.trigger("TaskConsumerJobHandler", "");
        assertEquals(1, empty.exit(), empty.output());
        Trigger unknown = TaskTestSupport.trigger("TaskConsumerJobHandler", "NoSuchConsumer");
        assertEquals(1, unknown.exit(), unknown.output());
    }
}
