package com.calnotor.ocp.common.component.excel;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The checks of the excel import (excelComponent.importExcel through a multipart upload on /rest). */
class ExcelImportChecksTest extends ExcelTestSupport {

    List<Map<String, Object>> staged() {
        return jdbc.queryForList("select rowno, mktid, sale_day, ctype, sale_money, invoice_type, jygs"
                + " from rpt_market_sales_imp where ent_id = ? order by rowno", ENT);
    }

    /** the errors of the import: errcode and errmsg in row order */
    List<String> errors(JSONObject answer) {
        return jdbc.queryForList("select concat(errcode, ' ', errmsg) from imperrmsg where ent_id = ? and seqno = ? order by ph_key",
                String.class, ENT, answer.getJSONObject("data").getLong("seqno"));
    }

    @Test
    void cellsAreReadByTheColumnsDataType() throws Exception {
        JSONObject answer = importFile("MS-IMP", xlsx(HEADER,
                new Object[]{1, "S01", day("2024-01-05"), "01", "abc", 1, "P"},
                new Object[]{2, "S02", day("2024-01-05"), 7, 10, 1, true},
                new Object[]{3, "S03", 45000, "01", "2.50", 1, "P"},
                new Object[]{4, "S04", "2024-01-07", "01", "=1+1", 1, "P"}));
        List<Map<String, Object>> staged = staged();
        // number in a text column, boolean cell, date serial number, number as text
        assertEquals(2, staged.size());
        assertEquals("7", staged.get(0).get("ctype"));
        assertEquals("true", staged.get(0).get("invoice_type"));
        assertEquals("2023-03-15", staged.get(1).get("sale_day"));
        assertEquals("2.5", staged.get(1).get("sale_money"));
        // text that is no number, a formula
        List<String> errors = errors(answer);
        assertEquals(2, errors.size());
        assertTrue(errors.get(0).startsWith("3 第1行字段销售额"), errors.get(0));
        assertEquals("3 第4行字段销售额为表达式", errors.get(1));
    }

    @Test
    void uniqueColumnsTogetherAndNonRepeatColumnsMayNotRepeat() throws Exception {
        JSONObject answer = importFile("MS-IMP", xlsx(HEADER,
                new Object[]{1, "S01", "2024-01-05", "01", 1, 1, "P"},
                new Object[]{1, "S02", "2024-01-05", "01", 1, 1, "P"},
                new Object[]{2, "S01", "2024-01-05", "01", 1, 1, "P"},
                new Object[]{3, "S01", "2024-01-05", "02", 1, 1, "P"}));
        assertEquals(List.of("2 第1行数据序号重复", "2 第2行数据门店,销售日期,客户类型重复"), errors(answer));
        assertEquals(List.of("S01", "S01"), staged().stream().map(r -> r.get("mktid")).toList());
    }

    @Test
    void aRowTheModulesServiceRefusesIsListedNotStaged() throws Exception {
        JSONObject answer = importFile("MS-IMP", xlsx(HEADER,
                new Object[]{1, "S01", "2024-01-05", "01", 1, 1, "P"},
                new Object[]{2, "X09", "2024-01-05", "01", 1, 1, "P"}));
        assertEquals(List.of("20001 第2行数据门店X09已关闭"), errors(answer));
        assertEquals(1, staged().size());
        assertEquals(1, module.rows().size());
    }

    @Test
    void withoutSubmitABadRowStopsTheImportAndTheAnswerListsTheErrors() throws Exception {
        JSONObject answer = importFile("MS-CHK", xlsx(HEADER,
                new Object[]{1, "S01", "2024-01-05", "01", 1, 1, "P"},
                new Object[]{2, "S02", "2024-01-05", "01", null, 1, "P"},
                new Object[]{3, "S03", "2024-99-05", "01", 1, 1, "P"}));
        JSONObject data = answer.getJSONObject("data");
        assertEquals("存在错误行校验，导入终止。", data.getString("msg"));
        String[] errmsg = data.getString("errmsg").split(",");
        assertEquals("第2行字段销售额非空", errmsg[0]);
        assertTrue(errmsg[1].startsWith("第3行字段销售日期"), errmsg[1]);
        assertTrue(staged().isEmpty());
        assertNull(data.get("seqno"));
        // the module's service is not told the import ended
        assertTrue(module.finished().isEmpty());

        data = importFile("MS-CHK", xlsx(HEADER, new Object[]{1, "S01", "2024-01-05", "01", 1, 1, "P"}))
                .getJSONObject("data");
        assertEquals("excel导入成功总条数1", data.getString("msg"));
        assertEquals("MS-CHK", staged().get(0).get("jygs"));
        assertEquals(1, module.finished().size());
    }

    @Test
    void aBlankSheetBesideTheDataIsPassedOver() throws Exception {
        XSSFWorkbook wb = workbook(xlsx(HEADER, new Object[]{1, "S01", "2024-01-05", "01", 1, 1, "P"}));
        wb.createSheet("blank");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        wb.write(out);
        assertEquals("0", importFile("MS-IMP", out.toByteArray()).getString("returncode"));
        assertEquals(1, staged().size());
    }

    @Test
    void anImportWithoutConfigurationOrParametersFails() throws Exception {
        byte[] file = xlsx(HEADER, new Object[]{1, "S01", "2024-01-05", "01", 1, 1, "P"});
        JSONObject answer = upload("excelComponent.importExcel", ENT, "market.xlsx", file,
                "param", "{\"billmoduleid\":\"M9001\",\"eid\":\"NOSUCH\"}", "srvname", "mktsalesimpsrv");
        assertEquals("10003", answer.getString("returncode"));
        assertTrue(answer.getString("returndesc").contains("NOSUCH"), answer.getString("returndesc"));
        answer = upload("excelComponent.importExcel", ENT, "market.xlsx", file, "param", "{\"eid\":\"MS-IMP\"}",
                "srvname", "mktsalesimpsrv");
        assertNotEquals("0", answer.getString("returncode"));
        assertTrue(answer.getString("returndesc").contains("billmoduleid"), answer.getString("returndesc"));
        assertTrue(staged().isEmpty());
    }

    @Test
    void aComponentsImportexcelGetsTheUploadedRowsAsJson() throws Exception {
        JSONObject answer = upload("mktsalesimpsrv.importexcel", ENT, "market.xlsx",
                xlsx(HEADER, new Object[]{1, "S01", "2024-01-05", "01", 12.5, 1, "P"}, new Object[]{2, "S02"}),
                "param", "{\"outkey\":\"rows\"}");
        JSONArray rows = answer.getJSONObject("data").getJSONArray("rows");
        assertEquals(2, rows.size());
        assertEquals("S01", rows.getJSONObject(0).getString("门店"));
        assertEquals(12.5, rows.getJSONObject(0).getDoubleValue("销售额"));
        assertEquals("", rows.getJSONObject(1).getString("销售额"));
    }
}
