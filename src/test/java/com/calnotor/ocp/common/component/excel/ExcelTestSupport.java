package com.calnotor.ocp.common.component.excel;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.component.BasicComponentService;
import com.calnotor.ocp.common.entity.AbstractEntityBean;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.ocp.platform.PlatformStandIn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * What the excel and report tests share (one Spring context): the platform stand-in for the ui configs, the market
 * sales import configuration of module M9001 (eid MS-IMP: bad rows to imperrmsg, MS-CHK: bad rows stop the import),
 * the module's service "mktsalesimpsrv" declared the way a module declares it, and calls through /rest.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@Import(ExcelTestSupport.ModuleConfig.class)
abstract class ExcelTestSupport {

    static final long ENT = 901;
    static final String[] HEADER = {"序号", "门店", "销售日期", "客户类型", "销售额", "订单数", "发票类型"};

    @DynamicPropertySource
    static void platform(DynamicPropertyRegistry registry) {
        registry.add("calnotor.rest.nginx.inside", () -> "127.0.0.1:" + PlatformStandIn.get().port);
    }

    /** the market sales data the module's service works on */
    @Document(collection = "rpt_market_sales")
    public static class MarketSales extends AbstractEntityBean {
        public String mktid, jygs, ctype, invoice_type;
        public Date sale_day;
        public double sale_money;
        public int ordsnum;
    }

    /** the module's service: receives each good row (markets starting with X are closed) and the end of the import */
    public static class MarketSalesImpSrv extends BasicComponentService<MarketSales> {
        final List<JSONObject> rows = new CopyOnWriteArrayList<>();
        final List<String> finished = new CopyOnWriteArrayList<>();
        final List<String> initvars = new CopyOnWriteArrayList<>();

        @Override
        public Object beforeExcelImport(ServiceSession session, String param) {
            return "batch-" + session.getEnt_id();
        }

        @Override
        public Object importExcelSingle(ServiceSession session, Object param, JSONObject json) throws Exception {
            if (json.getString("mktid").startsWith("X")) {
                JSONObject err = new JSONObject();
                err.put("errcode", "20001");
                err.put("errmsg", "门店" + json.getString("mktid") + "已关闭");
                return err;
            }
            rows.add(json);
            initvars.add(String.valueOf(((JSONObject) param).get("initvar")));
            return super.importExcelSingle(session, param, json);
        }

        @Override
        public void afterExcelImport(ServiceSession session, String param) {
            finished.add(param);
        }

        /** (public: the service is a transactional proxy) */
        public List<JSONObject> rows() {
            return rows;
        }

        public List<String> finished() {
            return finished;
        }

        public List<String> initvars() {
            return initvars;
        }
    }

    @TestConfiguration
    static class ModuleConfig {
        @Bean("mktsalesimpsrv")
        MarketSalesImpSrv mktsalesimpsrv() {
            return new MarketSalesImpSrv();
        }
    }

    @Autowired
    TestRestTemplate rest;

    @Autowired
    JdbcTemplate jdbc;

    @Autowired
    ApplicationContext ctx;

    @Autowired
    MarketSalesImpSrv module;

    @BeforeEach
    void importConfiguration() {
        new SpringBeanFactory().setApplicationContext(ctx);
        module.rows().clear();
        module.finished().clear();
        module.initvars().clear();
        for (String t : new String[]{"moduleimpconfighead", "moduleimpconfigdet", "rpt_market_sales_imp", "imperrmsg"}) {
            jdbc.update("delete from " + t + " where ent_id = ?", ENT);
        }
        head(1, "MS-IMP", "销售导入", "Y");
        head(2, "MS-CHK", "销售校验", "N");
        String[][] cols = {
                {"rowno", "序号", "S", "1", "Y"}, {"mktid", "门店", "S", "2", "Y"}, {"sale_day", "销售日期", "D", "3", "Y"},
                {"ctype", "客户类型", "S", "4", "N"}, {"sale_money", "销售额", "N", "5", "Y"}, {"ordsnum", "订单数", "N", "6", "N"},
                {"invoice_type", "发票类型", "S", "7", "N"}};
        int key = 0;
        for (String eid : new String[]{"MS-IMP", "MS-CHK"}) {
            for (String[] c : cols) {
                jdbc.update("insert into moduleimpconfigdet (ph_key, ent_id, eid, field, field_name, field_datatype, isorder,"
                        + " isnonullfield, defaultparam, format) values (?,?,?,?,?,?,?,?,'N','yyyy-MM-dd')",
                        ENT * 1000 + ++key, ENT, eid, c[0], c[1], c[2], Integer.parseInt(c[3]), c[4]);
            }
            jdbc.update("insert into moduleimpconfigdet (ph_key, ent_id, eid, field, field_name, isorder, defaultparam,"
                    + " defaultvalue) values (?,?,?,'ent_id','企业',8,'Y',?)", ENT * 1000 + ++key, ENT, eid, String.valueOf(ENT));
            jdbc.update("insert into moduleimpconfigdet (ph_key, ent_id, eid, field, field_name, isorder, defaultparam,"
                    + " defaultvalue) values (?,?,?,'jygs','经营公司',9,'Y',?)", ENT * 1000 + ++key, ENT, eid, eid);
        }
    }

    private void head(long key, String eid, String ename, String esubmit) {
        jdbc.update("insert into moduleimpconfighead (ph_key, ent_id, eid, moduleid, ename, uniquecolumn, isnorepeatfield,"
                        + " tiprowcol, esubmit, temptable) values (?,?,?,'M9001',?,'mktid,sale_day,ctype','rowno','rowno',?,"
                        + "'rpt_market_sales_imp')", ENT * 100 + key, ENT, eid, ename, esubmit);
    }

    JSONObject call(String method, long ent, Object body) {
        return JSONObject.parseObject(rest.postForObject("/rest?method=" + method + "&ent_id=" + ent,
                JSONObject.toJSONString(body), String.class));
    }

    ResponseEntity<byte[]> download(String method, long ent, Object body) {
        return rest.postForEntity("/rest?method=" + method + "&ent_id=" + ent, JSONObject.toJSONString(body), byte[].class);
    }

    /** multipart upload of one file, with the form fields given as name, value pairs */
    JSONObject upload(String method, long ent, String filename, byte[] file, String... fields) {
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        for (int i = 0; i < fields.length; i += 2) {
            form.add(fields[i], fields[i + 1]);
        }
        form.add("file", new ByteArrayResource(file) {
            @Override
            public String getFilename() {
                return filename;
            }
        });
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        return JSONObject.parseObject(rest.postForObject("/rest?method=" + method + "&ent_id=" + ent,
                new HttpEntity<>(form, headers), String.class));
    }

    /** an xlsx of one sheet: the header row, then the rows (a Date becomes a date cell, a Number a number cell,
     *  a Boolean a boolean cell, "=..." a formula) */
    static byte[] xlsx(String[] header, Object[]... rows) throws Exception {
        try (XSSFWorkbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = wb.createSheet("data");
            CellStyle dateStyle = wb.createCellStyle();
            dateStyle.setDataFormat(wb.createDataFormat().getFormat("yyyy-mm-dd"));
            Row head = sheet.createRow(0);
            for (int i = 0; i < header.length; i++) {
                head.createCell(i).setCellValue(header[i]);
            }
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r + 1);
                for (int i = 0; i < rows[r].length; i++) {
                    Object v = rows[r][i];
                    if (v == null) {
                        continue;
                    }
                    Cell cell = row.createCell(i);
                    if (v instanceof Date) {
                        cell.setCellValue((Date) v);
                        cell.setCellStyle(dateStyle);
                    } else if (v instanceof Number) {
                        cell.setCellValue(((Number) v).doubleValue());
                    } else if (v.toString().startsWith("=")) {
                        cell.setCellFormula(v.toString().substring(1));
                    } else if (v instanceof Boolean) {
                        cell.setCellValue((Boolean) v);
                    } else {
                        cell.setCellValue(v.toString());
                    }
                }
            }
            wb.write(out);
            return out.toByteArray();
        }
    }

    static XSSFWorkbook workbook(byte[] bytes) throws Exception {
        return new XSSFWorkbook(new ByteArrayInputStream(bytes));
    }

    static Date day(String yyyyMMdd) throws Exception {
        return new java.text.SimpleDateFormat("yyyy-MM-dd").parse(yyyyMMdd);
    }

    /** import the file through excelComponent.importExcel with the module's service */
    JSONObject importFile(String eid, byte[] file) {
        return upload("excelComponent.importExcel", ENT, "market.xlsx", file,
                "param", "{\"billmoduleid\":\"M9001\",\"eid\":\"" + eid + "\"}", "srvname", "mktsalesimpsrv");
    }
}
