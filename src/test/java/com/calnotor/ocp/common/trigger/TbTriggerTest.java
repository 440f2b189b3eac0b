package com.calnotor.ocp.common.trigger;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.AbstractEntityBean;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class TbTriggerTest {

    /** 调用方的触发器: 记录 imperrmsg 表的增删改前后 */
    static class ImpErrTrigger implements TbInserBeforeTrigger, TbInserAfterTrigger, TbUpdateBeforeTrigger,
            TbUpdateAfterTrigger, TbDeleteBeforeTrigger, TbDeleteAfterTrigger {
        final List<String> calls = new ArrayList<>();
        public String getTbname() { return "imperrmsg"; }
        public void beforeInsert(AbstractEntityBean row) { calls.add("beforeInsert"); }
        public void afterInsert(AbstractEntityBean row) { calls.add("afterInsert"); }
        public void updateBeforetrigger(AbstractEntityBean oldRow, AbstractEntityBean newRow) { calls.add("beforeUpdate"); }
        public void aftertUpdate(AbstractEntityBean oldRow, AbstractEntityBean newRow) { calls.add("afterUpdate"); }
        public void beforeDelete(AbstractEntityBean row) { calls.add("beforeDelete"); }
        public void afterDelete(AbstractEntityBean row) { calls.add("afterDelete"); }
    }

    @TestConfiguration
    static class Triggers {
        @Bean
        ImpErrTrigger impErrTrigger() { return new ImpErrTrigger(); }
    }

    @Autowired TestRestTemplate rest;
    @Autowired ImpErrTrigger trigger;
    @Autowired ApplicationContext context;

    String call(String method, String body) {
        JSONObject r = JSONObject.parseObject(rest.postForObject("/rest?method=" + method + "&ent_id=1&user_code=u1", body, String.class));
        assertEquals("0", r.getString("returncode"), r.toJSONString());
        return r.getString("data");
    }

    @Test
    void triggersOfTheTableRunBeforeAndAfterInsertUpdateAndDelete() {
        new SpringBeanFactory().setApplicationContext(context);
        JSONObject added = JSONObject.parseObject(call("excelimperrsrv.add", "{\"moduleid\":\"m1\",\"errcode\":\"E1\",\"errmsg\":\"bad row\"}"));
        String key = added.keySet().iterator().next();
        call("excelimperrsrv.update", "{\"" + key + "\":" + added.get(key) + ",\"errmsg\":\"fixed\"}");
        call("excelimperrsrv.delete", "{\"" + key + "\":" + added.get(key) + "}");
        assertEquals(List.of("beforeInsert", "afterInsert", "beforeUpdate", "afterUpdate", "beforeDelete", "afterDelete"), trigger.calls);
    }
}
