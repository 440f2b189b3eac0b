package com.calnotor.ocp.common.component.excel;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.billservice.VirtualFieldReportServiceImpl;
import com.calnotor.ocp.common.cache.CacheUtils;
import com.calnotor.ocp.common.component.excel.uiconfig.UiClass;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.util.SpringBeanFactory;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.datasource.init.ScriptUtils;
import org.springframework.test.util.ReflectionTestUtils;

import static org.junit.jupiter.api.Assertions.*;

/** The excel and report jobs through /rest: import template, import, multi-sheet export, report query. */
class ExcelReportJobsTest extends ExcelTestSupport {

    static List<String> cells(Row row) {
        List<String> list = new ArrayList<>();
        for (Cell cell : row) {
            list.add(cell.getStringCellValue());
        }
        return list;
    }

    @Test
    void exportTemplateHasTheModulesImportColumns() throws Exception {
        ResponseEntity<byte[]> resp = download("excelComponent.exportTemplate", ENT, Map.of("billmoduleid", "M9001"));
        assertEquals(200, resp.getStatusCode().value());
        assertTrue(resp.getHeaders().getFirst("Content-Disposition").contains("M9001-ImportTemplate.xlsx"));
        try (XSSFWorkbook wb = workbook(resp.getBody())) {
            // one sheet per import configuration of the module, in eid order
            assertEquals(2, wb.getNumberOfSheets());
            assertEquals("模块M9001销售校验-Template", wb.getSheetName(0));
            Sheet sheet = wb.getSheet("模块M9001销售导入-Template");
            assertEquals(List.of(HEADER), cells(sheet.getRow(0)));
            assertEquals(0, sheet.getLastRowNum());
            // required columns in red
            XSSFFont required = ((XSSFCellStyle) sheet.getRow(0).getCell(1).getCellStyle()).getFont();
            XSSFFont optional = ((XSSFCellStyle) sheet.getRow(0).getCell(3).getCellStyle()).getFont();
            assertEquals(XSSFFont.COLOR_RED, required.getColor());
            assertNotEquals(XSSFFont.COLOR_RED, optional.getColor());
        }
    }

    @Test
    void importStagesGoodRowsPassesThemToTheModuleAndListsBadRows() throws Exception {
        byte[] file = xlsx(HEADER,
                new Object[]{1, "S01", day("2024-01-05"), "01", 100.5, 3, "P"},
                new Object[]{2, "S02", "2024-01-06", "02", "200", 4, "E"},
                new Object[]{3, null, day("2024-01-06"), "01", 10, 1, "P"},
                new Object[]{4, "S03", "2024/13/45", "01", 10, 1, "P"},
                new Object[]{5, "S01", day("2024-01-05"), "01", 20, 1, "P"});
        JSONObject resp = importFile("MS-IMP", file);
        assertEquals("0", resp.getString("returncode"), resp.toJSONString());
        JSONObject data = resp.getJSONObject("data");
        assertEquals("excel导入总条数5,成功条数2,失败条数3", data.getString("msg"));

        // good rows: staged with the default columns, and each handed to the module's service, which is told the end
        List<Map<String, Object>> staged = jdbc.queryForList(
                "select rowno, mktid, sale_day, ctype, sale_money, ordsnum, jygs from rpt_market_sales_imp where ent_id = ? order by rowno", ENT);
        assertEquals(2, staged.size());
        assertEquals(Map.of("rowno", "1", "mktid", "S01", "sale_day", "2024-01-05", "ctype", "01", "sale_money", "100.5",
                "ordsnum", "3", "jygs", "MS-IMP"), staged.get(0));
        assertEquals("2024-01-06", staged.get(1).get("sale_day"));
        assertEquals(2, module.rows().size());
        assertEquals(List.of("batch-" + ENT, "batch-" + ENT), module.initvars());
        assertEquals(1, module.finished().size());

        // bad rows: in imperrmsg under the answer's seqno (read through the report query)
        JSONObject errs = call("ReportService.query", ENT, Map.of("queryid", "report.imperrmsg", "seqno", data.getLong("seqno")));
        JSONArray rows = errs.getJSONObject("data").getJSONArray("report");
        assertEquals(3, rows.size());
        assertEquals("1", rows.getJSONObject(0).getString("errcode"));
        assertEquals("第3行字段门店非空", rows.getJSONObject(0).getString("errmsg"));
        assertEquals("3", rows.getJSONObject(1).getString("errcode"));
        assertTrue(rows.getJSONObject(1).getString("errmsg").startsWith("第4行字段销售日期"));
        assertEquals("2", rows.getJSONObject(2).getString("errcode"));
        assertEquals("第5行数据门店,销售日期,客户类型重复", rows.getJSONObject(2).getString("errmsg"));
        assertEquals("MS-IMP", rows.getJSONObject(2).getString("eid"));
        assertEquals("M9001", rows.getJSONObject(2).getString("moduleid"));
    }

    @Test
    void exportWritesAReportQueryIntoSheetsOf20000Rows() throws Exception {
        long ent = 904;
        jdbc.update("delete from rpt_market_sales where ent_id = ?", ent);
        jdbc.update("insert into rpt_market_sales (ent_id, mktid, jygs, sale_day, ctype, sale_money, ordsnum, custsnum, invoice_type)"
                + " select ?, concat('S', lpad(seq, 5, '0')), 'J01', date_add('2024-01-01', interval seq mod 28 day),"
                + " '01', 1234.5 + seq * 100, seq mod 7, 1, 'P' from seq_0_to_20004", ent);

        ResponseEntity<byte[]> resp = download("excelComponent.export", ent,
                Map.of("moduleCode", "RPT_MKT_SALES", "queryid", "report.marketsales"));
        assertEquals(200, resp.getStatusCode().value(), new String(resp.getBody()));
        assertTrue(resp.getHeaders().getFirst("Content-Disposition").contains("RPT_MKT_SALES_"));
        try (XSSFWorkbook wb = workbook(resp.getBody())) {
            assertEquals(2, wb.getNumberOfSheets());
            assertEquals("Sheet1(1-20000条)", wb.getSheetName(0));
            assertEquals("Sheet2(20001-20005条)", wb.getSheetName(1));
            Sheet first = wb.getSheetAt(0);
            // the grid's columns of the ui configuration, without the one not exported
            assertEquals(List.of("销售日期", "门店", "客户类型", "销售额", "订单数"), cells(first.getRow(0)));
            assertEquals(20000, first.getLastRowNum());
            assertEquals(5, wb.getSheetAt(1).getLastRowNum());
            // date by its format, currency format c2, alignment of the column
            assertEquals(List.of("2024-01-01", "S00000", "01", "1,234.5", "0"), cells(first.getRow(1)));
            assertEquals(HorizontalAlignment.RIGHT, first.getRow(1).getCell(4).getCellStyle().getAlignmentEnum());
            assertEquals(HorizontalAlignment.CENTER, first.getRow(1).getCell(1).getCellStyle().getAlignmentEnum());
            assertTrue(first.getColumnWidth(1) > 0);
        }
    }

    @Test
    void exportFailsWhenASheetCannotBeWritten() throws Exception {
        long ent = 906;
        jdbc.update("delete from rpt_market_sales where ent_id = ?", ent);
        jdbc.update("insert into rpt_market_sales (ent_id, mktid, sale_day) values (?, 'S01', '2024-02-01')", ent);
        ExcelComponent failing = new ExcelComponent() {
            @Override
            public void createSheet(Sheet sheet, List<UiClass> configs, CellStyle headStyle, List<CellStyle> detStyles,
                                    String queryid, Map<String, Object> mapparam, int pageNo) {
                throw new IllegalStateException("sheet " + pageNo);
            }
        };
        ctx.getAutowireCapableBeanFactory().autowireBean(failing);
        ServiceSession session = new ServiceSession();
        session.setEnt_id(ent);
        JSONObject param = JSONObject.parseObject("{\"moduleCode\":\"RPT_MKT_SALES\",\"queryid\":\"report.marketsales\"}");
        Exception e = assertThrows(IllegalStateException.class, () -> failing.export(new SXSSFWorkbook(), session, param));
        assertEquals("sheet 1", e.getMessage());
    }

    @Test
    void reportQueryPagesTotalsAndFillsVirtualFieldsFromDictionaries() throws Exception {
        long ent = 1;
        try (Connection c = jdbc.getDataSource().getConnection()) {
            ScriptUtils.executeSqlScript(c, new FileSystemResource("stubs/db/portal-dict.sql"));
        }
        for (String f : new String[]{"ctype", "invoice_type"}) {
            CacheUtils.getRedisUtils().deleteData("HGO:VF:ENT:" + ent + ":F:" + f);
        }
        jdbc.update("delete from rpt_market_sales where ent_id = ?", ent);
        Object[][] rows = {
                {"S01", "2024-02-01", "01", 100.00, 2, "P"}, {"S02", "2024-02-01", "02", 200.00, 3, "E"},
                {"S03", "2024-02-02", "99", 50.50, 1, "P"}, {"S01", "2024-02-03", "02", 10.00, 1, "X"},
                {"S02", "2024-03-01", "01", 999.00, 9, "P"}};
        for (Object[] r : rows) {
            jdbc.update("insert into rpt_market_sales (ent_id, mktid, sale_day, ctype, sale_money, ordsnum, invoice_type)"
                    + " values (?,?,?,?,?,?,?)", ent, r[0], r[1], r[2], r[3], r[4], r[5]);
        }
        JSONObject param = new JSONObject();
        param.put("queryid", "report.marketsales");
        param.put("begin_day", "2024-02-01");
        param.put("end_day", "2024-02-28");
        param.put("page_no", 1);
        param.put("page_size", 3);
        param.put("virtual_fields", "ctype:ctype_name,invoice_type:invoice_name");
        param.put("tot_queryid", "report.marketsales_tot");
        param.put("tot_cols", "sale_money,ordsnum");
        JSONObject data = call("ReportService.query", ent, param).getJSONObject("data");

        assertEquals("4", data.getString("total_results"));
        assertEquals(0, new BigDecimal("360.50").compareTo(data.getBigDecimal("sale_money")));
        assertEquals(7, data.getIntValue("ordsnum"));
        JSONArray page = data.getJSONArray("report");
        assertEquals(3, page.size());
        // ent_id 0's dictionary when the enterprise has none, the enterprise's own entry first, the code when unknown
        assertEquals(List.of("Member", "Walk-in customer", "99"), names(page, "ctype_name"));
        assertEquals(List.of("P-Paper", "E-Electronic", "P-Paper"), names(page, "invoice_name"));

        param.put("page_no", 2);
        page = call("ReportService.query", ent, param).getJSONObject("data").getJSONArray("report");
        assertEquals(1, page.size());
        assertEquals("2024-02-03", page.getJSONObject(0).getString("sale_day"));
        assertEquals("X", page.getJSONObject(0).getString("invoice_name"));
    }

    @Test
    void reportVirtualFieldsWithTheMemcachedCache() throws Exception {
        long ent = 905;
        oneSale(ent);
        // calnotor.cache.cacheType=memcached
        Object configured = ReflectionTestUtils.getField(CacheUtils.class, "cacheUtils");
        ReflectionTestUtils.setField(CacheUtils.class, "cacheUtils", CacheUtils.getMemcachedUtils());
        try {
            CacheUtils.getMemcachedUtils().deleteData("HGO:VF:ENT:" + ent + ":F:ctype");
            JSONObject resp = call("ReportService.query", ent,
                    Map.of("queryid", "report.marketsales", "page_no", 1, "page_size", 10, "virtual_fields", "ctype:ctype_name"));
            assertEquals("0", resp.getString("returncode"), resp.toJSONString());
            assertEquals(List.of("Member"), names(resp.getJSONObject("data").getJSONArray("report"), "ctype_name"));
        } finally {
            ReflectionTestUtils.setField(CacheUtils.class, "cacheUtils", configured);
        }
    }

    @Test
    void reportVirtualFieldsWithoutTheirCacheEntryAndAfterAFailedQuery() throws Exception {
        long ent = 906;
        oneSale(ent);
        // another request holds the lock of the missing cache entry while the query checks its virtual fields
        String key = "HGO:VF:ENT:" + ent + ":F:ctype";
        CacheUtils.getRedisUtils().deleteData(key);
        assertTrue(CacheUtils.getRedisUtils().tryLock(key + "LOCK", "LOCK", 10, 1000));
        try {
            JSONObject resp = call("ReportService.query", ent,
                    Map.of("queryid", "report.marketsales", "page_no", 1, "page_size", 10, "virtual_fields", "ctype:ctype_name"));
            assertEquals("0", resp.getString("returncode"), resp.toJSONString());
        } finally {
            CacheUtils.getRedisUtils().deleteData(key + "LOCK");
        }
        // a failed query leaves no virtual fields to the next query of the thread (as the excel export runs it)
        VirtualFieldReportServiceImpl srv = SpringBeanFactory.getBean("ReportService", VirtualFieldReportServiceImpl.class);
        JSONObject bad = new JSONObject(new HashMap<>(Map.of("queryid", "report.nosuch", "virtual_fields", "ctype:ctype_name")));
        assertThrows(Exception.class, () -> srv.query(new ServiceSession(ent), bad));
        List<Map<String, Object>> rows = srv.doQuery("report.marketsales", new HashMap<>(Map.of("ent_id", ent)), null, null);
        assertEquals(1, rows.size());
        assertFalse(rows.get(0).containsKey("ctype_name"), rows.toString());
    }

    /** the portal's dictionaries and one sale of customer type 01 for the enterprise */
    void oneSale(long ent) throws Exception {
        try (Connection c = jdbc.getDataSource().getConnection()) {
            ScriptUtils.executeSqlScript(c, new FileSystemResource("stubs/db/portal-dict.sql"));
        }
        jdbc.update("delete from rpt_market_sales where ent_id = ?", ent);
        jdbc.update("insert into rpt_market_sales (ent_id, mktid, sale_day, ctype, sale_money, ordsnum, invoice_type)"
                + " values (?, 'S01', '2024-02-01', '01', 1, 1, 'P')", ent);
    }

    static List<String> names(JSONArray rows, String key) {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            list.add(rows.getJSONObject(i).getString(key));
        }
        return list;
    }
}
