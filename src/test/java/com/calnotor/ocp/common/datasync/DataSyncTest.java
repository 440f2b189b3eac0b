package com.calnotor.ocp.common.datasync;

import com.calnotor.ocp.common.entity.AbstractEntityBean;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.jdbc.core.JdbcTemplate;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/**
 * 数据同步: calnotor.com.datasync 按 trans_cmddef 的命令为每个目标写一条 trans_req 及其 trans_reqitems
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class DataSyncTest {

    /** 调用方的同步对象 */
    @Document(collection = "test_sync_goods")
    public static class SyncGoods extends AbstractEntityBean {
        private static final long serialVersionUID = 1L;
        String goodscode;
        SyncGoods(String goodscode) { this.goodscode = goodscode; }
    }

    /** trans_cmddef.targetsobj 指定的附加目标: 按主键值给出门店 */
    @TestConfiguration
    static class Targets {
        @Bean("testSyncTargets")
        FindTargets testSyncTargets() {
            return (cmdconfig, keyvalue) -> Collections.singletonList("SHOP-" + keyvalue);
        }
    }

    @Autowired
    JdbcTemplate jdbc;

    @Autowired
    @Qualifier("calnotor.com.datasync")
    DxpDataSync datasync;

    void defineCmd(String cmdid, String targets, String targetsobj) {
        jdbc.update("delete from trans_cmddef where cmdid=?", cmdid);
        jdbc.update("insert into trans_cmddef(cmdid,cmdname,keycol,targets,targetsobj,reqtype,sheettype,localtype,opsql,oasql,ipsql,iasql,fromtables,totables,fromkeycols)"
                        + " values(?,?,?,?,?,2,'GOODS','1','delete from goods_barcode where goodscode in','delete from goods where goodscode in',null,null,?,?,?)",
                cmdid, "商品同步", "goodscode", targets, targetsobj, "test_sync_goods,test_sync_barcode", "goods,goods_barcode", "goodscode,goodscode");
    }

    List<Map<String, Object>> reqs(String key) {
        return jdbc.queryForList("select * from trans_req where keyvalue=? order by reqid", key);
    }

    @Test
    void syncWritesARequestPerTargetWithItemsAndNothingWhenOff() {
        defineCmd("TESTGOODS", "S01,S02", "testSyncTargets");
        defineCmd("TEST_SYNC_GOODS", "S09", null);
        String key = "G'" + System.nanoTime();

        // 同步关闭(默认): 不写
        assertFalse(datasync.isIbcanuse());
        DataSyncUtils.sync(new SyncGoods(key), "TESTGOODS");
        assertTrue(reqs(key).isEmpty());

        datasync.setIbcanuse(true);
        try {
            DataSyncUtils.sync(new SyncGoods(key), "TESTGOODS");
            List<Map<String, Object>> rows = reqs(key);
            assertEquals(3, rows.size());
            assertEquals(List.of("S01", "S02", "SHOP-" + key), rows.stream().map(r -> r.get("targetid")).toList());
            long first = ((Number) rows.get(0).get("reqid")).longValue();
            for (int i = 0; i < rows.size(); i++) {
                Map<String, Object> r = rows.get(i);
                assertEquals(first + i, ((Number) r.get("reqid")).longValue());
                assertEquals("TESTGOODS", r.get("cmdid"));
                assertEquals("商品同步", r.get("description"));
                assertEquals(2, ((Number) r.get("reqtype")).intValue());
                assertEquals(0, ((Number) r.get("executeflag")).intValue());
                assertEquals("delete from goods where goodscode in('" + key.replace("'", "''") + "')", r.get("oasql"));
                assertNull(r.get("iasql"));
                List<Map<String, Object>> items = jdbc.queryForList("select * from trans_reqitems where reqid=? order by id", r.get("reqid"));
                assertEquals(2, items.size());
                assertEquals("goods", items.get(0).get("nodename"));
                assertEquals("select * from test_sync_goods where goodscode = '" + key.replace("'", "''") + "'", items.get(0).get("outsql"));
                assertEquals("goods_barcode", items.get(1).get("nodename"));
            }

            // 不带命令号: 以实体的表名为命令号
            String key2 = "H" + System.nanoTime();
            DataSyncUtils.sync(new SyncGoods(key2));
            rows = reqs(key2);
            assertEquals(1, rows.size());
            assertEquals("S09", rows.get(0).get("targetid"));
            assertEquals(first + 3, ((Number) rows.get(0).get("reqid")).longValue());

            // 未定义的命令、空主键: 不写
            DataSyncUtils.sync(new SyncGoods("X" + key), "NOSUCHCMD");
            assertTrue(reqs("X" + key).isEmpty());
            DataSyncUtils.sync(new SyncGoods(null), "TESTGOODS");
            assertEquals(0, jdbc.queryForObject("select count(*) from trans_req where keyvalue is null", Integer.class));
        } finally {
            datasync.setIbcanuse(false);
        }
    }

    @Test
    void commandsLoadOnALaterCallAfterAFailedFirstLoad() {
        defineCmd("TESTGOODS", "S01", null);
        DxpDataSync sync = new DxpDataSync();
        sync.setStorageOperation_other("noSuchStorage");
        assertTrue(sync.getCmdconfig().isEmpty());
        sync.setStorageOperation_other("StorageOperation");
        assertTrue(sync.getCmdconfig().containsKey("TESTGOODS"));
    }
}
