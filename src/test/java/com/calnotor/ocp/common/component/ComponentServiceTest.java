package com.calnotor.ocp.common.component;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.FileImportObject;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.util.ExcelUtils;
import com.calnotor.omd.storage.FMybatisTemplate;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.jdbc.core.JdbcTemplate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** CRUD 与主从服务的各作业: 测试声明实体与服务, 如同调用方 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ComponentServiceTest {

    @Autowired
    TestRestTemplate rest;
    @Autowired
    JdbcTemplate jdbc;
    @Autowired
    ComponentTestBeans.MasterSrv mastersrv;

    @BeforeEach
    void tables() {
        jdbc.execute("create table if not exists cttree (ph_key bigint primary key, ent_id bigint, parent_id bigint, code varchar(32), name varchar(64), is_parent boolean)");
        jdbc.execute("create table if not exists ctmaster (ph_key bigint primary key, ent_id bigint, code varchar(32), name varchar(64))");
        jdbc.execute("create table if not exists ctslave (ph_key bigint primary key, ent_id bigint, mcode varchar(32), item varchar(32), qty bigint)");
        jdbc.execute("create table if not exists ctref (mastercode varchar(32))");
        jdbc.execute("create table if not exists ctbill (ph_key bigint primary key, ent_id bigint, code varchar(32), tid varchar(32), billmoduleid varchar(32))");
        for (String t : new String[]{"cttree", "ctmaster", "ctslave", "ctref", "tablecolcheck", "ctbill"}) jdbc.execute("delete from " + t);
    }

    JSONObject call(String method, Object body) {
        String s = body instanceof String ? (String) body : JSONObject.toJSONString(body);
        return JSONObject.parseObject(rest.postForObject("/rest?method=" + method + "&ent_id=7&user_code=u1&user_name=U", s, String.class));
    }

    JSONObject ok(String method, Object body) {
        JSONObject r = call(method, body);
        assertEquals("0", r.getString("returncode"), r.toJSONString());
        return r;
    }

    long addMaster(String code) {
        JSONArray r = ok("ctmastersrv.save", "[{\"flag\":\"I\",\"code\":\"" + code + "\",\"name\":\"n\",\"details\":[{\"item\":\"x\",\"qty\":1},{\"item\":\"y\",\"qty\":2}]}]").getJSONArray("data");
        return r.getJSONObject(0).getLongValue("ph_key");
    }

    @Test
    void addAssignsIdAndWritesRow() {
        long id = ok("cttreesrv.add", "{\"code\":\"A\",\"name\":\"a\"}").getJSONObject("data").getLongValue("ph_key");
        assertTrue(id > 0);
        assertEquals("a", jdbc.queryForObject("select name from cttree where ph_key=? and ent_id=7", String.class, id));
    }

    @Test
    void updateSetsGivenKeys() {
        long id = ok("cttreesrv.add", "{\"code\":\"A\",\"name\":\"a\"}").getJSONObject("data").getLongValue("ph_key");
        ok("cttreesrv.update", "{\"ph_key\":" + id + ",\"name\":\"b\"}");
        assertEquals("A/b", jdbc.queryForObject("select concat(code,'/',name) from cttree where ph_key=?", String.class, id));
        assertEquals("10003", call("cttreesrv.update", "{\"ph_key\":1,\"name\":\"b\"}").getString("returncode"));
    }

    @Test
    void deleteRemovesRow() {
        long id = ok("cttreesrv.add", "{\"code\":\"A\",\"name\":\"a\"}").getJSONObject("data").getLongValue("ph_key");
        ok("cttreesrv.delete", "{\"ph_key\":" + id + "}");
        assertEquals(0, jdbc.queryForObject("select count(*) from cttree", Integer.class));
    }

    @Test
    void saveAppliesMasterAndSlaveFlags() {
        long id = addMaster("M1");
        List<Map<String, Object>> slaves = jdbc.queryForList("select ph_key, item from ctslave where mcode='M1' order by item");
        assertEquals(2, slaves.size());
        ok("ctmastersrv.save", "[{\"flag\":\"U\",\"ph_key\":" + id + ",\"code\":\"M1\",\"name\":\"n2\",\"details\":["
                + "{\"flag\":\"D\",\"ph_key\":" + slaves.get(0).get("ph_key") + "},"
                + "{\"flag\":\"U\",\"ph_key\":" + slaves.get(1).get("ph_key") + ",\"qty\":5},"
                + "{\"flag\":\"I\",\"item\":\"z\",\"qty\":3}]}]");
        assertEquals("n2", jdbc.queryForObject("select name from ctmaster", String.class));
        assertEquals("y5,z3", jdbc.queryForObject("select group_concat(concat(item,qty) order by item) from ctslave where mcode='M1'", String.class));
        ok("ctmastersrv.save", "[{\"flag\":\"D\",\"ph_key\":" + id + ",\"code\":\"M1\"}]");
        assertEquals(0, jdbc.queryForObject("select count(*) from ctmaster", Integer.class) + jdbc.queryForObject("select count(*) from ctslave", Integer.class));
    }

    @Test
    void getReturnsMasterWithSlaves() {
        long id = addMaster("M1");
        JSONObject m = ok("ctmastersrv.get", "{\"ph_key\":" + id + ",\"slavetables\":\"details\"}").getJSONObject("data").getJSONObject("ctmaster");
        assertEquals("M1", m.getString("code"));
        assertEquals(2, m.getJSONArray("details").size());
        assertEquals(2, ok("ctmastersrv.get", "{\"code\":\"M1\"}").getJSONObject("data").getJSONObject("ctmaster").getJSONArray("details").size());
        assertEquals("10003", call("ctmastersrv.get", "{\"ph_key\":1}").getString("returncode"));
    }

    @Test
    void searchPagesFieldsAndTotal() {
        for (String c : new String[]{"C", "A", "B"}) ok("cttreesrv.add", "{\"code\":\"" + c + "\",\"name\":\"n" + c + "\"}");
        JSONObject d = ok("cttreesrv.search", "{\"fields\":\"code,name\",\"page_no\":2,\"page_size\":2,\"order_field\":\"code\"}").getJSONObject("data");
        assertEquals(3, d.getIntValue("total_results"));
        JSONArray rows = d.getJSONArray("cttree");
        assertEquals(1, rows.size());
        assertEquals("{\"code\":\"C\",\"name\":\"nC\"}", rows.getJSONObject(0).toJSONString());
    }

    @Test
    void searchBySlaveFieldTakesTheValuesAsValues() {
        addMaster("M1");
        addMaster("M2");
        jdbc.update("update ctslave set item = 'it''s' where mcode = 'M2' and item = 'x'");
        assertEquals(2, ok("ctmastersrv.search", "{\"ctslave:item\":{\"$in\":[\"x\",\"y\"]}}").getJSONObject("data").getIntValue("total_results"));
        JSONArray rows = ok("ctmastersrv.search", "{\"ctslave:item\":\"it's\"}").getJSONObject("data").getJSONArray("ctmaster");
        assertEquals("M2", rows.getJSONObject(0).getString("code"));
        assertEquals(1, rows.size());
    }

    @Test
    void getchildrenFollowsParentTree() {
        long root = ok("cttreesrv.add", "{\"code\":\"R\",\"name\":\"r\"}").getJSONObject("data").getLongValue("ph_key");
        ok("cttreesrv.add", "{\"code\":\"C1\",\"name\":\"c\",\"parent_id\":" + root + "}");
        ok("cttreesrv.add", "{\"code\":\"C2\",\"name\":\"c\",\"parent_id\":" + root + "}");
        assertTrue(jdbc.queryForObject("select is_parent from cttree where ph_key=?", Boolean.class, root));
        assertEquals(2, ok("cttreesrv.getchildren", "{\"ph_key\":" + root + "}").getJSONObject("data").getJSONArray("cttree").size());
        assertEquals("10007", call("cttreesrv.delete", "{\"ph_key\":" + root + "}").getString("returncode"));
        assertEquals("10006", call("cttreesrv.add", "{\"code\":\"C3\",\"parent_id\":99}").getString("returncode"));
    }

    @Test
    void exportAnswersHtmlTable() {
        addMaster("M1");
        String html = ok("ctmastersrv.export", "{\"fields\":\"code:编码,name:名称\"}").getString("data");
        assertTrue(html.contains("<td>编码</td>") && html.contains(">M1</td>"), html);
        // a date: its day number in the column's format
        html = ExcelUtils.buildExcelHtml(List.of("d"), Map.of(), Map.of("d", "yyyy/mm/dd"),
                List.of(Map.of("d", new java.util.GregorianCalendar(2024, 0, 5).getTime())), null);
        assertTrue(html.contains("numberformat:yyyy/mm/dd\">45296</td>"), html);
    }

    @Test
    void importexcelReadsXlsAndXlsx() throws Exception {
        List<FileImportObject> files = List.of(new FileImportObject("a.xls", sheet(new HSSFWorkbook())),
                new FileImportObject("b.XLSX", sheet(new XSSFWorkbook())));
        ServiceSession session = new ServiceSession();
        session.setEnt_id(7L);
        JSONArray rows = ((JSONObject) mastersrv.importexcel(session, "{\"outkey\":\"rows\"}", files)).getJSONArray("rows");
        assertEquals("[{\"code\":\"K1\",\"qty\":2.0},{\"code\":\"K1\",\"qty\":2.0}]", rows.toJSONString());
    }

    static ByteArrayInputStream sheet(Workbook wb) throws Exception {
        Row head = wb.createSheet("s").createRow(0);
        head.createCell(0).setCellValue("code");
        head.createCell(1).setCellValue("qty");
        Row row = wb.getSheet("s").createRow(1);
        row.createCell(0).setCellValue("K1");
        row.createCell(1).setCellValue(2);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        wb.write(out);
        return new ByteArrayInputStream(out.toByteArray());
    }

    @Test
    void copyAddsMasterAndSlaves() {
        long id = addMaster("M1");
        long copy = ok("ctmastersrv.copy", "{\"ph_key\":" + id + "}").getJSONArray("data").getJSONObject(0).getLongValue("ph_key");
        assertNotEquals(id, copy);
        assertEquals("M1-copy", jdbc.queryForObject("select code from ctmaster where ph_key=?", String.class, copy));
        assertEquals(2, jdbc.queryForObject("select count(*) from ctslave where mcode='M1-copy'", Integer.class));
    }

    @Test
    void copyOfModule6006020NumbersTheBillAndLeavesItsDetailsOut() {
        jdbc.update("replace into globrule (ent_id, ruleid, ruledef, rulesyslen) values (0, 'qbtid', 'QB|#SEQ', 6)");
        long id = ok("ctbillsrv.save", "[{\"flag\":\"I\",\"code\":\"B1\",\"tid\":\"T0\",\"billmoduleid\":\"6006020\",\"baccnttypedet\":[{\"item\":\"x\",\"qty\":1}]}]")
                .getJSONArray("data").getJSONObject(0).getLongValue("ph_key");
        ok("ctbillsrv.copy", "{\"ph_key\":" + id + "}");
        assertEquals(1, jdbc.queryForObject("select count(*) from ctbill where tid like 'QB%'", Integer.class));
        assertEquals(1, jdbc.queryForObject("select count(*) from ctslave where mcode = 'B1'", Integer.class));
    }

    @Test
    void printCarriesBillAndData() {
        long id = addMaster("M1");
        JSONObject p = ok("ctmastersrv.print", "{\"ph_key\":" + id + ",\"billno\":\"B1\",\"billmoduleid\":\"90\"}").getJSONObject("data");
        assertEquals("B1", p.getString("billno"));
        assertEquals(7, p.getLongValue("ent_id"));
        assertEquals("M1", JSONObject.parseObject(p.getString("querydata")).getString("code"));
    }

    @Test
    void genRuleCodeAndUniqueID() {
        jdbc.update("replace into globrule (ent_id, ruleid, ruledef, rulesyslen) values (0, 'ctno', 'CT|#SEQ', 6)");
        jdbc.update("delete from globruledet where ruleid='ctno'");
        assertEquals("CT0001", ok("ctmastersrv.genRuleCode", "{\"ruleid\":\"ctno\"}").getJSONObject("data").getString("code"));
        assertEquals("CT0002", ok("cttreesrv.genRuleCode", "{\"ruleid\":\"ctno\"}").getJSONObject("data").getString("code"));
        assertTrue(ok("ctmastersrv.genUniqueID", "{}").getJSONObject("data").getLongValue("data") > 0);
    }

    @Test
    void genRuleCodeNumbersByTheCallersOwnRule() {
        jdbc.update("replace into globrule (ent_id, ruleid, ruledef, rulesyslen) values (7, 'ctown', 'OWN|#SEQ', 6)");
        jdbc.update("delete from globruledet where ruleid='ctown'");
        assertEquals("OWN001", ok("ctmastersrv.genRuleCode", "{\"ruleid\":\"ctown\"}").getJSONObject("data").getString("code"));
    }

    @Test
    void getIsUseFlagTellsWhetherAReferringTableHoldsTheValue() {
        jdbc.update("insert into tablecolcheck values ('ctmaster', 'code', 'ctref', 'mastercode')");
        jdbc.update("insert into ctref values ('M1')");
        FMybatisTemplate storage = mastersrv.getStorageOperations(FMybatisTemplate.class);
        assertEquals("Y", mastersrv.getIsUseFlag(storage, "ctmaster", "code", "M1").get("isuse"));
        assertEquals("N", mastersrv.getIsUseFlag(storage, "ctmaster", "code", "M2").get("isuse"));
    }

    @Test
    void failuresAnswerFailureResponses() {
        ok("cttreesrv.add", "{\"code\":\"A\",\"name\":\"a\"}");
        assertEquals("10001", call("cttreesrv.add", "{\"code\":\"A\",\"name\":\"b\"}").getString("returncode"));
        assertEquals("50000", call("globrulesrv.getRuleDef", "{}").getString("returncode"));
        assertEquals("50004", call("ctmastersrv.get", "{\"name\":\"n\"}").getString("returncode"));
        long id = addMaster("M1");
        jdbc.update("insert into tablecolcheck values ('ctmaster', 'code', 'ctref', 'mastercode')");
        jdbc.update("insert into ctref values ('M1')");
        assertEquals("10004", call("ctmastersrv.delete", "{\"ph_key\":" + id + ",\"code\":\"M1\"}").getString("returncode"));
        assertEquals(3, jdbc.queryForObject("select count(*) from ctmaster", Integer.class) + jdbc.queryForObject("select count(*) from ctslave", Integer.class));
        jdbc.update("delete from ctref");
        // the reference check cannot run (the table it names is missing): no delete
        jdbc.update("insert into tablecolcheck values ('ctmaster', 'code', 'ctnosuch', 'mastercode')");
        assertNotEquals("0", call("ctmastersrv.delete", "{\"ph_key\":" + id + ",\"code\":\"M1\"}").getString("returncode"));
        assertEquals(1, jdbc.queryForObject("select count(*) from ctmaster", Integer.class));
        jdbc.update("delete from tablecolcheck where ctabname = 'ctnosuch'");
        ok("ctmastersrv.delete", "{\"ph_key\":" + id + ",\"code\":\"M1\"}");
        assertEquals(0, jdbc.queryForObject("select count(*) from ctslave", Integer.class));
    }
}
