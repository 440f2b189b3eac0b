package com.calnotor.ocp.common;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.changedata.ChangeDataServiceImpl;
import com.calnotor.ocp.common.dict.DictDetailBean;
import com.calnotor.ocp.common.dict.DictUtils;
import com.calnotor.ocp.common.dict.MdmServiceDBImplV2;
import com.calnotor.ocp.common.util.BatchInsService;
import com.calnotor.omd.storage.FMybatisTemplate;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Query;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.data.mongodb.core.query.Criteria.where;

/** The storage jobs, on rows put in MariaDB: through /rest where the service takes (session, json), else the bean */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class StorageJobsTest {

    @Autowired
    TestRestTemplate rest;

    @Autowired
    @Qualifier("GlobalStorageOperation")
    FMybatisTemplate storage;

    @Autowired
    ChangeDataServiceImpl changedata;

    @Autowired
    MdmServiceDBImplV2 mdm;

    @Autowired
    BatchInsService batchins;

    JSONObject call(String query, String body) {
        return JSONObject.parseObject(rest.postForObject("/rest?" + query, body, String.class));
    }

    static Map<String, Object> row(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    static DictDetailBean dict(long key, long ent, String type, String code, String name) {
        DictDetailBean b = new DictDetailBean();
        b.setPh_key(key);
        b.setEnt_id(ent);
        b.setDtcode(type);
        b.setDdcode(code);
        b.setDdname(name);
        return b;
    }

    @Test
    void uiconfigsGetconfigAnswersLangAndRatemode() {
        JSONObject r = call("method=uiconfigs.getconfig&ent_id=1", "{}");
        assertEquals("0", r.getString("returncode"));
        assertEquals("cn", r.getJSONObject("data").getString("lang"));
        assertTrue(r.getJSONObject("data").containsKey("ratemode"));
    }

    @Test
    void uiconfigsGetPageConfigMergesModuleOverDefaults() {
        storage.delete(new Query(where("moduleid").in(0, 990007, 990008)), "pageconfig");
        storage.insert(row("moduleid", 0, "conf", "{\"a\":1,\"b\":2}"), "pageconfig");
        storage.insert(row("moduleid", 990007, "conf", "{\"b\":3,\"d\":4}"), "pageconfig");
        storage.insert(row("moduleid", 990008, "conf", "{\"c\":9}"), "pageconfig");
        JSONObject r = call("method=uiconfigs.getPageConfig&ent_id=1", "{\"moduleid\":990007}");
        assertEquals("0", r.getString("returncode"));
        assertEquals(JSONObject.parseObject("{\"a\":1,\"b\":3,\"d\":4}"), r.getJSONObject("data"));
    }

    @Test
    void globalDictUtilsGivesTheCallersDictRows() {
        storage.delete(new Query(where("dtcode").is("JOBT")), DictDetailBean.class);
        storage.insert(dict(9101, 1, "JOBT", "01", "one"));
        storage.insert(dict(9102, 1, "JOBT", "02", "two"));
        storage.insert(dict(9103, 2, "JOBT", "01", "other ent"));
        JSONObject r = call("method=globalDictUtils.getDictDetailMap&ent_id=1", "{\"dtcode\":\"JOBT\",\"order_field\":\"ddcode\"}");
        assertEquals("0", r.getString("returncode"));
        JSONArray data = r.getJSONArray("data");
        assertEquals(2, data.size());
        assertEquals("one", data.getJSONObject(0).getString("ddname"));
        assertEquals("two", data.getJSONObject(1).getString("ddname"));
        assertEquals(1, data.getJSONObject(1).getIntValue("ent_id"));
    }

    @Test
    void changedataGivesTheChangeTextTheConfigAsksFor() {
        storage.delete(new Query(where("ph_key").in(9201, 9202, 9203)), "changedataconfig");
        storage.insert(row("ph_key", 9201, "ent_id", 1, "cid", "c9201", "objectname", "jobobj", "ckeys", "ddname,ddorderno", "status", "Y"), "changedataconfig");
        storage.insert(row("ph_key", 9202, "ent_id", 1, "cid", "c9202", "objectname", "jobobj2", "ekeys", "ddcode", "status", "Y"), "changedataconfig");
        storage.insert(row("ph_key", 9203, "ent_id", 1, "cid", "c9203", "objectname", "jobobj3", "maxlength", 12, "status", "Y"), "changedataconfig");

        // by object name: only the ckeys fields
        Map<String, Object> o = new HashMap<>(row("ddname", "a", "ddcode", "x", "ddorderno", 1));
        Map<String, Object> n = new HashMap<>(row("ddname", "b", "ddcode", "y", "ddorderno", 1));
        assertEquals("1. ddname,原值:{a}, 新值:{b};  ", changedata.contrastMapObj(o, n, 1, "objectname", "jobobj"));
        assertEquals("", changedata.contrastMapObj(o, n, 2, "objectname", "jobobj"));  // no config for ent 2

        // by id: all fields but the ekeys
        DictDetailBean ob = dict(1, 1, "T", "x", "a");
        DictDetailBean nb = dict(1, 1, "T", "y", "b");
        nb.setDdorderno(3);
        assertEquals("1. ddname,原值:{a}, 新值:{b};  2. ddorderno,原值:{0}, 新值:{3};  ",
                changedata.contrastBeanObj(ob, nb, 1, "id", "c9202"));
        // cut at maxlength
        assertEquals("1. ddcode,原值", changedata.contrastBeanObj(ob, nb, 1, "id", "c9203"));
    }

    @Test
    void mdmServiceDBImplV2LooksUpMdmLevel() {
        storage.delete(new Query(where("builder_type").is("category").and("ent_id").is(1)), "mdm_level");
        storage.insert(row("ent_id", 1, "builder_type", "category", "jygs", "g1", "ori_code", "c01", "code", "g1-c01",
                "name", "Fruit", "level", 2, "l0_code", "g1-c01", "l0_name", "Fruit", "l1_code", "g1-c0", "l1_name", "Food"), "mdm_level");

        Map<String, Object> r = mdm.getMdmRowData(1, "category", "g1", "c01");
        assertEquals("Fruit", mdm.getMdmName(r, "category"));
        assertEquals("c01", r.get("category_l0_code"));         // jygs prefix dropped (set_level_data N)
        assertEquals("Food", r.get("category_l1_name"));
        assertTrue(mdm.getMdmRowData(1, "category", "g1", "nosuch").isEmpty());

        assertEquals("Fruit", DictUtils.getDictName(1, "category", "g1", "c01"));
        assertEquals("c0", DictUtils.getLevelCodeName(1, "g1", "c01", "category").get("category_l1_code"));
        assertEquals("", DictUtils.getDictName(1, "category", "g1", ""));
    }

    @Test
    void batchinsserviceWritesBeansAndMaps() throws Exception {
        storage.delete(new Query(where("dtcode").is("BATCH")), DictDetailBean.class);
        List<DictDetailBean> beans = new ArrayList<>();
        for (int i = 1; i <= 3; i++) {
            beans.add(dict(9300 + i, 1, "BATCH", "b" + i, "bean's " + i));
        }
        batchins.batchInsert(storage, DictDetailBean.class, beans, 2);
        List<Map<String, Object>> maps = new ArrayList<>();
        for (int i = 4; i <= 5; i++) {
            maps.add(row("ph_key", 9300L + i, "ent_id", 1L, "dtcode", "BATCH", "ddcode", "m" + i, "ddorderno", i));
        }
        batchins.batchInsert(storage, maps, "dictdetail", 1000);

        List<DictDetailBean> back = storage.select(new Query(where("dtcode").is("BATCH")).with(Sort.by("ph_key")), DictDetailBean.class);
        assertEquals(5, back.size());
        assertEquals("bean's 2", back.get(1).getDdname());
        assertEquals("m5", back.get(4).getDdcode());
        assertEquals(5, back.get(4).getDdorderno());
    }

    @Test
    void batchinsserviceKeepsBackslashesPlaceholdersAndDatetimes() throws Exception {
        storage.delete(new Query(where("ent_id").is(9315L)), "imperrmsg");
        Timestamp ts = Timestamp.valueOf("2024-05-06 07:08:09");
        batchins.batchInsert(storage, List.of(row("ph_key", 931501L, "ent_id", 9315L, "ph_timestamp", ts, "errmsg", "C:\\temp\\new", "eid", "x#{y}")), "imperrmsg", 1000);
        Map<String, Object> back = storage.selectOne(new Query(where("ent_id").is(9315L)), "imperrmsg");
        assertEquals("C:\\temp\\new", back.get("errmsg"));
        assertEquals("x#{y}", back.get("eid"));
        assertEquals(ts, back.get("ph_timestamp"));
    }
}
