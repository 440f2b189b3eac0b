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
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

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
    void sessionFieldThatDoesNotConvertOrEmptyEntIdAnswerFailures() {
        assertEquals("50000", call("method=com.calnotor.ocm.system.datarange.get&ent_id=abc", "{}").getString("returncode"));
        assertEquals("50001", call("method=com.calnotor.ocm.system.datarange.get&ent_id=", "{}").getString("returncode"));
    }

    Process extract(String... args) throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        List<String> cmd = new ArrayList<>(List.of(java, "-cp", System.getProperty("java.class.path"), MessageExtract.class.getName()));
        cmd.addAll(List.of(args));
        return new ProcessBuilder(cmd).start();
    }

    String extractFrom(Path dir, String source) throws Exception {
        Files.writeString(dir.resolve("A.java"), source, StandardCharsets.UTF_8);
        Process p = extract(dir.toString());
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor());
        return out.trim();
    }

    @Test
    void messageExtractListsLiteralsAndHelps(@TempDir Path dir) throws Exception {
        assertEquals("\"单号不存在\"", extractFrom(dir, "class A { String s = \"单号不存在\"; String t = \"x\"; }"));
        Process p = extract();
        assertTrue(new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("[path]"));
        assertEquals(1, p.waitFor());
    }

    @Test
    void messageExtractKeepsEachFormatLiteralApart(@TempDir Path dir) throws Exception {
        String out = extractFrom(dir, "class A { String c = \"库存不足\"; String f = \"单号{0}不存在\"; }");
        assertEquals(Set.of("\"库存不足\"", "\"单号{0}不存在\""), Set.of(out.split("\\R")));
    }
}
