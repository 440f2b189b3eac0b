package com.calnotor.ocp.taskcore;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.taskcore.message.IMessageHandle;
import com.calnotor.ocp.taskcore.message.Message;
import com.calnotor.ocp.taskcore.message.MessageStatus;
import com.calnotor.ocp.taskcore.rocketmq.RocketMqMessageHandle;
import com.calnotor.ocp.taskcore.service.MessageDupService;
import com.calnotor.ocp.taskcore.service.TaskProducer;

import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.rocketmq.client.consumer.DefaultLitePullConsumer;
import org.apache.rocketmq.common.consumer.ConsumeFromWhere;
import org.apache.rocketmq.common.message.MessageExt;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.junit.jupiter.api.Assertions.*;

/**
 * RocketMQ mode against the real name server and broker on loopback (stubs/rocketmq.sh starts them if they are down).
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "rocketmq.name-server=127.0.0.1:9876",
        "rocketmq.producer.group=ocp-task-test",
        "xxl.job.executor.enabled=false"})
class TaskMessageRocketMqTest {

    static final String TOPIC = "OCP_MQ_TEST";

    @Autowired
    ApplicationContext ctx;
    @Autowired
    JdbcTemplate jdbc;
    @Autowired
    @Qualifier("MessageHandle")
    IMessageHandle messageHandle;

    static boolean up(int port) {
        try (Socket s = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @BeforeAll
    static void broker() throws Exception {
        if (up(9876) && up(10911)) {
            return;
        }
        Process p = new ProcessBuilder("bash", Paths.get(System.getProperty("user.dir"), "stubs", "rocketmq.sh").toString(), "start")
                .redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(p.waitFor(240, TimeUnit.SECONDS) && p.exitValue() == 0, out);
    }

    @BeforeEach
    void setUp() {
        TaskTestSupport.useContext(ctx);
        TaskTestSupport.clean(jdbc, TOPIC);
    }

    @Test
    void produceSendsToTheBrokerWithTopicEventAsTagAndTheKeyAsKeys() throws Exception {
        // the starter's rocketmq.name-server selects RocketMQ mode
        assertTrue(RocketMqMessageHandle.class.isAssignableFrom(AopUtils.getTargetClass(messageHandle)));
        assertTrue(ctx.getBean("MessageDupService") instanceof MessageDupService);
        String key = "K" + System.nanoTime();
        TaskProducer.produce(7L, TOPIC, "created", key, "{\"no\":\"" + key + "\"}");
        assertTrue(TaskTestSupport.rows(jdbc, "task_message", TOPIC + "-" + key).isEmpty(), "sent, not stored");

        DefaultLitePullConsumer consumer = new DefaultLitePullConsumer("ocp-task-test-check-" + System.nanoTime());
        consumer.setNamesrvAddr("127.0.0.1:9876");
        consumer.setConsumeFromWhere(ConsumeFromWhere.CONSUME_FROM_FIRST_OFFSET);
        consumer.subscribe(TOPIC, "created");
        consumer.start();
        MessageExt found = null;
        try {
            long end = System.currentTimeMillis() + 60000;
            while (found == null && System.currentTimeMillis() < end) {
                for (MessageExt m : consumer.poll(2000)) {
                    if ((TOPIC + "-" + key).equals(m.getKeys())) {
                        found = m;
                    }
                }
            }
        } finally {
            consumer.shutdown();
        }
        assertNotNull(found, "message not on the broker");
        assertEquals("created", found.getTags());
        JSONObject body = JSONObject.parseObject(new String(found.getBody(), StandardCharsets.UTF_8));
        assertEquals("{\"no\":\"" + key + "\"}", body.getString("data"));
        assertEquals(7L, body.getLongValue("ent_id"));
        assertEquals(MessageStatus.NEW.name(), body.getString("status"));
    }

    @Test
    void consumeCallbackRecordsSuccessOrError() {
        Message ok = message("OK-1", MessageStatus.SUCCESS);
        messageHandle.consumeCallbackMessage(null, ok);
        Message failed = message("ERR-1", MessageStatus.FAIL);
        failed.setMsg("handler failed");
        messageHandle.consumeCallbackMessage(null, failed);

        List<Map<String, Object>> success = TaskTestSupport.rows(jdbc, "task_message_success", TOPIC + "-OK-1");
        assertEquals(1, success.size());
        assertEquals(MessageStatus.SUCCESS.name(), success.get(0).get("status"));
        assertTrue(TaskTestSupport.rows(jdbc, "task_message_error", TOPIC + "-OK-1").isEmpty());
        List<Map<String, Object>> error = TaskTestSupport.rows(jdbc, "task_message_error", TOPIC + "-ERR-1");
        assertEquals(1, error.size());
        assertEquals("handler failed", error.get(0).get("msg"));
        assertTrue(TaskTestSupport.rows(jdbc, "task_message_success", TOPIC + "-ERR-1").isEmpty());
    }

    private static Message message(String key, MessageStatus status) {
        Message m = new Message();
        m.setId(System.nanoTime());
        m.setEnt_id(7L);
        m.setTopic(TOPIC);
        m.setEvent("created");
        m.setKeyvalue(TOPIC + "-" + key);
        m.setData("{}");
        m.setStatus(status.name());
        m.setCreatedate(new Date());
        m.setExecdate(new Date());
        return m;
    }
}
