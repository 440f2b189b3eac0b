package com.calnotor.omd.storage;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.OcpApplication;
import com.calnotor.ocp.common.entity.AbstractEntityBean;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.annotation.Transient;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.data.mongodb.core.query.Criteria.where;

/** FMybatisTemplate on MariaDB: each operator group selects the right rows; update / delete count the rows */
@SpringBootTest(classes = OcpApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class FMybatisTemplateTest {

    @Document(collection = "storage_test")
    public static class Row extends AbstractEntityBean {
        long ph_key;
        String code;
        String name;
        Integer qty;
        double amount;
        boolean flag;
        Date created;
        @Transient
        String tmp = "not stored";

        public long getPh_key() { return ph_key; }
        public void setPh_key(long ph_key) { this.ph_key = ph_key; }
        public String getCode() { return code; }
        public void setCode(String code) { this.code = code; }
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public Integer getQty() { return qty; }
        public void setQty(Integer qty) { this.qty = qty; }
        public double getAmount() { return amount; }
        public void setAmount(double amount) { this.amount = amount; }
        public boolean isFlag() { return flag; }
        public void setFlag(boolean flag) { this.flag = flag; }
        public Date getCreated() { return created; }
        public void setCreated(Date created) { this.created = created; }
    }

    @Autowired
    @Qualifier("StorageOperation")
    FMybatisTemplate storage;

    static Row row(long key, String code, String name, Integer qty, boolean flag) {
        Row r = new Row();
        r.setPh_key(key);
        r.setEnt_id(1);
        r.setCode(code);
        r.setName(name);
        r.setQty(qty);
        r.setAmount(key * 1.5);
        r.setFlag(flag);
        r.setCreated(new GregorianCalendar(2024, 0, (int) key, 10, 0, 0).getTime());
        return r;
    }

    @BeforeEach
    void table() {
        storage.getSqlSessionTemplate().update("mybatis.sql.update", "create table if not exists storage_test ("
                + "ph_key bigint primary key, ent_id bigint, code varchar(20), name varchar(50), qty int,"
                + " amount decimal(10,2), flag tinyint, created datetime)");
        storage.delete(new Query(), Row.class);
        storage.insert(row(1, "A1", "apple", 5, true));
        storage.insert(row(2, "A2", "apricot", 10, false));
        storage.insert(row(3, "B1", "banana", null, true));
        Map<String, Object> map = new HashMap<>();
        map.put("ph_key", 4);
        map.put("ent_id", 1);
        map.put("code", "C'1");
        map.put("name", "it's \\ #{cherry}");
        map.put("qty", 20);
        storage.insert(map, "storage_test");
        JSONObject json = new JSONObject();
        json.put("ph_key", 5);
        json.put("ent_id", 2);
        json.put("code", "D1");
        storage.insert(json, "storage_test");
    }

    List<Long> keys(Query q) {
        List<Long> keys = new ArrayList<>();
        for (Row r : storage.select(q.with(Sort.by("ph_key")), Row.class)) {
            keys.add(r.getPh_key());
        }
        return keys;
    }

    @Test
    void insertAndReadBackBeansMapsAndJson() {
        Row r = storage.selectOne(new Query(where("ph_key").is(1)), Row.class);
        assertEquals("apple", r.getName());
        assertEquals(5, r.getQty());
        assertTrue(r.isFlag());
        assertEquals(1.5, r.getAmount());
        assertEquals(new GregorianCalendar(2024, 0, 1, 10, 0, 0).getTime(), r.getCreated());
        Map<String, Object> m = storage.selectOne(new Query(where("code").is("C'1")), "storage_test");
        assertEquals("it's \\ #{cherry}", m.get("NAME"));              // keys looked up without regard to case
        assertTrue(m.containsKey("created") && m.get("created") == null);
        assertEquals(5, storage.select(new Query(), "storage_test").size());
        assertNull(storage.selectOne(new Query(where("ph_key").is(99)), "storage_test"));
        assertThrows(IllegalArgumentException.class, () -> storage.insert(new HashMap<String, Object>()));
    }

    @Test
    void operatorGroupsSelectTheRightRows() {
        assertEquals(List.of(2L), keys(new Query(where("code").is("A2"))));
        assertEquals(List.of(1L, 3L, 4L, 5L), keys(new Query(where("code").ne("A2"))));
        assertEquals(List.of(1L, 2L), keys(new Query(where("qty").lte(10))));
        assertEquals(List.of(1L), keys(new Query(where("qty").lt(10))));
        assertEquals(List.of(2L, 4L), keys(new Query(where("qty").gte(10))));
        assertEquals(List.of(4L), keys(new Query(where("qty").gt(10))));
        assertEquals(List.of(1L, 3L), keys(new Query(where("code").in("A1", "B1"))));
        assertEquals(List.of(2L, 4L, 5L), keys(new Query(where("code").nin("A1", "B1"))));
        assertEquals(List.of(), keys(new Query(where("ph_key").in("(select ph_key from storage_test where code like 'A%')"))));
        assertEquals(List.of(3L, 5L), keys(new Query(where("qty").exists(false))));
        assertEquals(List.of(3L, 5L), keys(new Query(where("qty").is(null))));
        assertEquals(List.of(1L, 2L), keys(new Query(where("name").regex("^ap"))));
        assertEquals(List.of(3L), keys(new Query(where("name").regex("an.na$"))));
        assertEquals(List.of(1L, 3L), keys(new Query(where("flag").is(true))));
        assertEquals(List.of(2L, 3L), keys(new Query(where("created").gte(new GregorianCalendar(2024, 0, 2).getTime()))));
        assertEquals(List.of(1L, 5L), keys(new Query(new Criteria().orOperator(where("code").is("A1"), where("ent_id").is(2)))));
        assertEquals(List.of(2L), keys(new Query(where("ent_id").is(1).andOperator(where("qty").gt(5), where("qty").lt(20)))));
        assertEquals(List.of(3L, 4L, 5L), keys(new Query(new Criteria().norOperator(where("code").is("A1"), where("code").is("A2")))));

        Query page = new Query(where("ent_id").is(1)).with(Sort.by(Sort.Direction.DESC, "ph_key")).skip(1).limit(2);
        page.fields().include("ph_key").include("code");
        List<Map<String, Object>> rows = storage.select(page, "storage_test");
        assertEquals(2, rows.size());
        assertEquals("B1", rows.get(0).get("code"));
        assertEquals("A2", rows.get(1).get("code"));
        assertFalse(rows.get(0).containsKey("name"));
    }

    @Test
    void updateAndDeleteReturnTheRowsTouched() {
        assertEquals(2, storage.update(new Query(where("code").regex("^A")), new Update().set("name", "a'b").inc("amount", 1), Row.class));
        Row r = storage.selectOne(new Query(where("ph_key").is(2)), Row.class);
        assertEquals("a'b", r.getName());
        assertEquals(4.0, r.getAmount());
        assertEquals(0, storage.update(new Query(where("code").is("none")), new Update().set("name", "x"), "storage_test"));
        assertEquals(3, storage.delete(new Query(where("ent_id").is(1).and("qty").exists(true)), "storage_test"));
        storage.destroy();
        assertEquals(2, storage.delete(new Query(), Row.class));
    }
}
