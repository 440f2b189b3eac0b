package com.calnotor.ocp.taskcore;

import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.ocp.taskcore.consumer.ConsumerNode;
import com.calnotor.ocp.taskcore.consumer.IConsumerHandle;
import com.calnotor.ocp.taskcore.message.Message;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The test's own consumer handle, the DB-mode settings the task tests share (one Spring context), and a runner for
 * the xxl-job admin stand-in.
 */
@TestConfiguration
public class TaskTestSupport {

    /**
     * The executor and admin ports of application.properties: every test context in the JVM starts an executor there
     * (the first one binds, the job handlers are shared) and all of them call back to that admin address.
     */
    public static final String XXL_EXECUTOR_PORT = "18899";
    public static final String XXL_ADMIN_PORT = "18898";

    /** Records what it consumes; fails for messages whose data asks it to. (A transactional proxy: use methods.) */
    public static class RecordingConsumerHandle implements IConsumerHandle {
        private final List<Message> consumed = new CopyOnWriteArrayList<>();

        public List<Message> consumed() {
            return consumed;
        }

        @Override
        public int consume(ConsumerNode node, Message msg) throws Exception {
            consumed.add(msg);
            if (msg.getData() != null && msg.getData().contains("\"fail\":true")) {
                throw new Exception("handler failed for " + msg.getKeyvalue());
            }
            return 0;
        }
    }

    @Bean("RecordingConsumerHandle")
    public RecordingConsumerHandle recordingConsumerHandle() {
        return new RecordingConsumerHandle();
    }

    /** Several test contexts may live in one JVM: point the static bean factory at this test's context. */
    public static void useContext(ApplicationContext ctx) {
        new SpringBeanFactory().setApplicationContext(ctx);
    }

    public static void clean(JdbcTemplate jdbc, String topic) {
        for (String t : new String[]{"task_message", "task_message_success", "task_message_error"}) {
            jdbc.update("delete from " + t + " where topic=?", topic);
        }
    }

    public static List<Map<String, Object>> rows(JdbcTemplate jdbc, String table, String keyvalue) {
        return jdbc.queryForList("select * from " + table + " where keyvalue=? order by createdate", keyvalue);
    }

    /** Result of one run of the xxl-job admin stand-in: its exit code (0 SUCCESS, 1 FAIL, 2 no answer) and output. */
    public record Trigger(int exit, String output) {
    }

    /** Runs stubs/xxljob/XxlJobAdminStub.java to trigger a job handler on this JVM's executor, as the admin does. */
    public static Trigger trigger(String handler, String param) throws Exception {
        Path stub = Paths.get(System.getProperty("user.dir"), "stubs", "xxljob", "XxlJobAdminStub.java");
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        ProcessBuilder pb = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), stub.toString(),
                "--executor", "127.0.0.1:" + XXL_EXECUTOR_PORT, "--admin-port", XXL_ADMIN_PORT, "--timeout", "60",
                handler, param).redirectErrorStream(true);
        pb.redirectOutput(ProcessBuilder.Redirect.PIPE);
        Process p = pb.start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (!p.waitFor(120, TimeUnit.SECONDS)) {
            p.destroyForcibly();
        }
        return new Trigger(p.exitValue(), out);
    }
}
