package com.calnotor.ocp;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.language.MessageExtract;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class RestEntryTest {

    @Autowired
    TestRestTemplate rest;

    JSONObject call(String query, String body) {
        return JSONObject.parseObject(rest.postForObject("/rest?" + query, body, String.class));
    }

    @Test
    void healthAnswersUp() {
        assertEquals("{\"status\":\"UP\"}", rest.getForObject("/", String.class));
    }

    @Test
    void unknownServiceAndMissingSessionAnswerFailures() {
        JSONObject r = call("method=nosuch.bean.run&ent_id=1", "{}");
        assertEquals("50002", r.getString("returncode"));
        assertTrue(r.getString("returndesc").contains("nosuch.bean.run"));
        r = call("method=ocpApplication.main", "{}");
        assertEquals("50001", r.getString("returncode"));
    }

    @Test
    void messageExtractListsLiteralsAndHelps(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("A.java"), "class A { String s = \"单号不存在\"; String t = \"x\"; }", StandardCharsets.UTF_8);
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        String cp = System.getProperty("java.class.path");
        Process p = new ProcessBuilder(java, "-cp", cp, MessageExtract.class.getName(), dir.toString()).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor());
        assertEquals("\"单号不存在\"", out.trim());
        p = new ProcessBuilder(java, "-cp", cp, MessageExtract.class.getName()).start();
        assertTrue(new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("[path]"));
        assertEquals(1, p.waitFor());
    }
}
