package com.calnotor.ocp.common.annotation;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.annotation.Bean;

import static org.junit.jupiter.api.Assertions.*;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class RateLimitTest {

    /** 调用方的服务 bean: 带限流注解的方法 */
    static class Limited {
        @RateLimit(permitsPerSecond = 0.5, timeout = 0)
        public String rated(ServiceSession session, JSONObject param) {
            return "ok";
        }
    }

    @TestConfiguration
    static class Beans {
        @Bean("g.limited")
        Limited limited() { return new Limited(); }
    }

    @Autowired
    TestRestTemplate rest;

    @Autowired
    Limited limited;

    String call(String method, long entId) {
        return JSONObject.parseObject(rest.postForObject("/rest?method=g.limited." + method + "&ent_id=" + entId, "{}", String.class))
                .getString("returncode");
    }

    @Test
    void rateLimitRefusesCallsOverTheRatePerTenant() throws Exception {
        // 每秒 0.5 个令牌: 两秒内第二次调用被拒绝, 其他租户有自己的令牌桶
        assertEquals("0", call("rated", 71));
        JSONObject refused = JSONObject.parseObject(rest.postForObject("/rest?method=g.limited.rated&ent_id=71", "{}", String.class));
        assertEquals("30000", refused.getString("returncode"));
        assertEquals("系统繁忙,请稍后再试.", refused.getString("returndesc"));
        assertEquals("0", call("rated", 72));
        Thread.sleep(2100);
        assertEquals("0", call("rated", 71));
        // 没有会话(非 REST 调用)时按 类名.方法名 限流
        assertEquals("ok", limited.rated(null, null));
        assertThrows(ServiceException.class, () -> limited.rated(null, null));
    }
}
