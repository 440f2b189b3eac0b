/*
 * Builds Excel import templates from per-module import configuration, validates and imports
 * uploaded .xlsx rows, and exports report query results into paged sheets. On import, importExcel
 * runs the service's beforeExcelImport hook, then Verify reads each sheet cell by cell against the
 * column configuration, converts types, checks required and duplicate values, and passes each good
 * row to the service's importExcelSingle. genrateRtnJSON then batch-inserts the accepted rows and
 * records or returns the errors, and afterExcelImport runs only when no errmsg came back. On
 * export, export loads the UI grid configuration, builds shared styles and counts the rows, then
 * fills one sheet per page through CreateSheetThread tasks and orders the sheets by name. The row
 * limits are instance fields read by both paths.
 */
package com.calnotor.ocp.common.component.excel;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.billservice.ReportServiceImpl;
import com.calnotor.ocp.common.component.BasicComponent;
import com.calnotor.ocp.common.component.GlobRuleSrv;
import com.calnotor.ocp.common.component.excel.uiconfig.UiClass;
import com.calnotor.ocp.common.component.excel.uiconfig.UiClassSrv;
import com.calnotor.ocp.common.component.excel.uiconfig.UiProperty;
import com.calnotor.ocp.common.entity.FileImportObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.rest.ServiceMethodReflect;
import com.calnotor.ocp.common.util.BatchInsService;
import com.calnotor.ocp.common.util.DateUtils;
import com.calnotor.ocp.common.util.RestClientUtils;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.github.pagehelper.PageHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * Spring component with default singleton scope, so the limit fields below hold one set of values
 * for every caller.
 */
@Component
public class ExcelComponent extends BasicComponent{

    private int impReadRow = 1;//导入的数据从第一行开始，第0行是标题
    private int maxRow = -1;//限制导入最大条数
    /**
     * In non-submit mode handleErrMsg stops adding once the list holds more than this many
     * entries, so at most 21 errors are kept; genrateRtnJSON adds a note when the size is over 20.
     */
    private int maxErrRow = 20;//限制校验错误行最多保存条数
    /**
     * The export loop stops when pageNo * maxWriteRowsSheet exceeds this value, so 100000 / 20000
     * allows at most 5 sheets.
     */
    private int maxWriteRows = 100000;//导出最大数据条数，超过后自动截取前面最大数据
    /**
     * Also used as the page size for the paged query in createSheet, so each sheet holds exactly
     * one query page.
     */
    private int maxWriteRowsSheet = 20000;//导出时每个页签最大行数

    /**
     * Calls service methods by the name "<srvname>.<method>"; the import path uses it for
     * beforeExcelImport, importExcelSingle and afterExcelImport.
     */
    private static ServiceMethodReflect rcm = new ServiceMethodReflect();

    @Autowired
    private ModuleImpConfigServiceImpl moduleImpConfigSrv;
    
    @Autowired
    private ExcelImportErrServiceImpl excelImpErrSrv;

    @Autowired
    BatchInsService batchInsSrv;
    @Autowired
    private GlobRuleSrv globrulesrv;
    
    @Autowired
    private UiClassSrv uiClassSrv;

    private static final ThreadLocal<Map<String,Object>> fields = new ThreadLocal<Map<String,Object>>();

    // 按分页写入单个sheet页的任务
    class CreateSheetThread extends Thread {
        private Sheet sheet;
        private List<UiClass> configs;
        private CellStyle headStyle;
        private List<CellStyle> detStyles;
        private String queryid;
        private Map<String,Object> mapparam;
        private int pageNo;
        private Exception error;//写sheet页失败的原因, 导出时抛出

        /**
         * Stores references only; every task created by one export shares the same configs, styles
         * and parameter map.
         */
        public CreateSheetThread(Sheet sheet,List<UiClass> configs,CellStyle headStyle,List<CellStyle> detStyles,String queryid,Map<String,Object> mapparam,int pageNo) {
            this.sheet = sheet;
            this.configs = configs;
            this.headStyle = headStyle;
            this.detStyles = detStyles;
            this.queryid = queryid;
            this.mapparam = mapparam;
            this.pageNo = pageNo;
        }

        /**
         * Any exception from createSheet is kept in error instead of escaping, because a failure
         * inside a pool thread would not reach the caller; export checks every task after the pool
         * finishes and rethrows the first stored error.
         */
        @Override
        public void run() {
            try {
                ExcelComponent.this.createSheet(sheet,configs,headStyle,detStyles,queryid,mapparam,pageNo);
            } catch (Exception e) {
                error = e;
            }
        }
    }

    /**
     * Codes stored in ImpErrMsgBean.errcode for validation failures; errors reported by
     * importExcelSingle keep that service's own errcode instead.
     */
    interface ERRCODE{
        static final String NotNull = "1";//必填校验
        static final String NotRepeat = "2";//非可重复字段校验
        static final String FormatError = "3";//格式校验
    }

    /**
     * Writes the whole template workbook into a byte array and returns it as an in-memory stream
     * together with the file name. For billmoduleid "M1" the name is "M1-ImportTemplate.xlsx". The
     * workbook holds one header-only sheet for each import config of the module.
     */
    public Map<String, Object> exportTemplate(ServiceSession session,JSONObject jsonparam) throws Exception {
        checkPara(session, jsonparam);
        String billmoduleid = getParamWithCheck(jsonparam, "billmoduleid", true, "");
        String filename=billmoduleid+"-ImportTemplate";//模板文件名称

        List<ModuleImpConfigHeadBean> list = moduleImpConfigSrv.getModuleImpConfigList(session.getEnt_id(), billmoduleid);
        //使用SXSSF，内存中保留一定数量的行数，超出此指定行数，将数据存储到磁盘上,该方式适合生成超大文件
        SXSSFWorkbook sxssfWorkbook = new SXSSFWorkbook();
        sxssfWorkbook = createExcelTemplate(list, sxssfWorkbook);
        InputStream inputStream = null;
        ByteArrayOutputStream output = null;
        try{
            output = new ByteArrayOutputStream();
            // The workbook has to be fully written before output.toByteArray() is taken, since the
            // stream is built from that byte snapshot.
            sxssfWorkbook.write(output);
            inputStream = new ByteArrayInputStream(output.toByteArray());
            output.flush();
        }catch (Exception e) {
            e.printStackTrace();
        }finally {
            try {
                if (output!=null) {
                    output.close();
                    if(inputStream!=null) {
                        inputStream.close();
                    }
                    if(sxssfWorkbook!=null) {
                        // dispose removes the temporary files SXSSF keeps for flushed rows; it
                        // runs here only when output was created.
                        sxssfWorkbook.dispose();
                    }
                }
            }catch (IOException e){
                e.printStackTrace();
            }
        }
        Map<String,Object> map = new HashMap<>();
        map.put("inputStream", inputStream);
        map.put("filename", filename+".xlsx");
        return map;
    }
    
    /**
     * Each list entry is replaced by the configuration loaded through getModuleImpConfig(ent_id,
     * eid), whose detail list createExcelHead reads. Sheets are added in list order.
     */
    public SXSSFWorkbook createExcelTemplate(List<ModuleImpConfigHeadBean> list,SXSSFWorkbook sxssfWorkbook) throws Exception {
        for(ModuleImpConfigHeadBean config:list) {
            config=moduleImpConfigSrv.getModuleImpConfig(config.getEnt_id(),config.getEid());
            sxssfWorkbook = createExcel(null,config,sxssfWorkbook);
        }
        return sxssfWorkbook;
    }

    /**
     * For moduleid "M1" and ename "Sales" this yields "模块M1Sales-Template"; POI's createSheet
     * rejects a name already present in the workbook, so two configs producing the same name make
     * template creation fail.
     */
    public String createExcelSheetName(ModuleImpConfigHeadBean config) {
        return "模块"+config.getModuleid()+config.getEname()+"-Template";
    }

    public SXSSFWorkbook createExcel(List<Map<String,Object>> list,ModuleImpConfigHeadBean config,SXSSFWorkbook sxssfWorkbook) throws Exception {
        /**
         *1. 创建表格
         */
        String sheetname=createExcelSheetName(config);
        Sheet sheet = sxssfWorkbook.createSheet(sheetname);
        // Freezes zero columns and one row, so the header row stays visible while scrolling.
        sheet.createFreezePane( 0, 1 );

        Row header = sheet.createRow(0);//创建首行
        /**
         *2. 数据展示
         */
        //创建标题行 并设置标题行背景色和字体颜色居中
        sheet = createExcelHead(config,header,sheet,sxssfWorkbook);

        return sxssfWorkbook;
    }

    public Sheet createExcelHead(ModuleImpConfigHeadBean config,Row header,Sheet sheet,SXSSFWorkbook sxssfWorkbook) {
        // Columns with a default parameter are left out because Verify fills them from their
        // default value. The remaining fields are sorted by isorder, and a field's position in
        // this list becomes its column index. Verify maps cell index n to isorder n+1, so the
        // template and import agree only when isorder runs 1, 2, 3 and so on without gaps (isorder
        // 1, 2, 3 goes to cells 0, 1, 2).
        List<ModuleImpConfigDetBean> fields=config.getModuleimpconfigdet().stream().filter(s->!"Y".equalsIgnoreCase(s.getDefaultparam())).collect(Collectors.toList());

        fields = fields.stream().sorted(Comparator.comparing(ModuleImpConfigDetBean::getIsorder)).collect(Collectors.toList());
        CellStyle cellHeadStyleRed=createHeadCellStyleRed(sxssfWorkbook);
        CellStyle cellHeadStyleNormal=createHeadCellStyleNormal(sxssfWorkbook);

        for(int cellnum=0;cellnum<fields.size();cellnum++) {
            Cell cell = header.createCell(cellnum);
            cell.setCellValue(fields.get(cellnum).getField_name());
            //判断是必填还是非必填输出不同的cellStyle
            if(!StringUtils.isEmpty(fields.get(cellnum).getIsnonullfield()) && "Y".equals(fields.get(cellnum).getIsnonullfield())){
                cell.setCellStyle(cellHeadStyleRed);
            }else {
                cell.setCellStyle(cellHeadStyleNormal);
            }
            // Width is measured in 1/256 of a character, so 20 * 256 = 5120 gives a 20-character
            // column.
            sheet.setColumnWidth(cellnum, 20 * 256);  // 列宽 20字符宽度
        }
        return sheet;
    }

    /**
     * Identical to createHeadCellStyleNormal except for the red font. Each call adds a new style
     * and font to the workbook, and createExcelHead calls it once per sheet.
     */
    public CellStyle createHeadCellStyleRed(SXSSFWorkbook sxssfWorkbook){
        //标题
        //获取样式设置对象
        CellStyle cellStyle = sxssfWorkbook.createCellStyle();
        //设置边框
        cellStyle.setBorderTop(CellStyle.BORDER_THIN);
        cellStyle.setBorderBottom(CellStyle.BORDER_THIN);
        cellStyle.setBorderLeft(CellStyle.BORDER_THIN);
        cellStyle.setBorderRight(CellStyle.BORDER_THIN);
        //设置居中
        cellStyle.setAlignment(CellStyle.ALIGN_CENTER);
        cellStyle.setVerticalAlignment(CellStyle.VERTICAL_CENTER);
        //字体
        Font f = sxssfWorkbook.createFont();
        f.setFontHeightInPoints((short) 9);
        //加粗
        f.setBoldweight(Font.BOLDWEIGHT_BOLD);
        //字体颜色
        f.setColor(Font.COLOR_RED);
        cellStyle.setFont(f);
        //自动换行
        cellStyle.setWrapText(true);
        return cellStyle;
    }

    public CellStyle createHeadCellStyleNormal(SXSSFWorkbook sxssfWorkbook){
        //标题
        //获取样式设置对象
        CellStyle cellStyle = sxssfWorkbook.createCellStyle();
        //设置边框
        cellStyle.setBorderTop(CellStyle.BORDER_THIN);
        cellStyle.setBorderBottom(CellStyle.BORDER_THIN);
        cellStyle.setBorderLeft(CellStyle.BORDER_THIN);
        cellStyle.setBorderRight(CellStyle.BORDER_THIN);
        //设置居中
        cellStyle.setAlignment(CellStyle.ALIGN_CENTER);
        cellStyle.setVerticalAlignment(CellStyle.VERTICAL_CENTER);
        //字体
        Font f = sxssfWorkbook.createFont();
        f.setFontHeightInPoints((short) 9);
        //加粗
        f.setBoldweight(Font.BOLDWEIGHT_BOLD);
        //字体颜色
        f.setColor(Font.COLOR_NORMAL);
        cellStyle.setFont(f);
        //自动换行
        cellStyle.setWrapText(true);
        return cellStyle;
    }

    public CellStyle createCellStyle(SXSSFWorkbook sxssfWorkbook) {
        // Body cell style with the "@" text format, which keeps values such as 00001 exactly as
        // typed.
        CellStyle cellStyle = sxssfWorkbook.createCellStyle();
        //设置边框
        cellStyle.setBorderTop(CellStyle.BORDER_THIN);
        cellStyle.setBorderBottom(CellStyle.BORDER_THIN);
        cellStyle.setBorderLeft(CellStyle.BORDER_THIN);
        cellStyle.setBorderRight(CellStyle.BORDER_THIN);
        //垂直居中，水平左对齐
        cellStyle.setVerticalAlignment(CellStyle.VERTICAL_CENTER);
        cellStyle.setAlignment(CellStyle.ALIGN_LEFT);
        //设置为文本格式 00001 就为 00001
        cellStyle.setDataFormat(sxssfWorkbook.createDataFormat().getFormat("@"));
        //自动换行
        cellStyle.setWrapText(true);
        return cellStyle;
    }

    public ServiceResponse importExcel(ServiceSession session,String param,String srvname,List<FileImportObject> list) throws Exception{

        // The parameter string is parsed twice. jsonparam is only validated, while jsonpara is the
        // copy that receives eid and initvar and is passed to the hooks and to Verify.
        JSONObject jsonparam = JSON.parseObject(param);
        checkPara(session, jsonparam);
        String billmoduleid = getParamWithCheck(jsonparam, "billmoduleid", true, "");
        String eid = getParamWithCheck(jsonparam, "eid", false, "");
        JSONObject jsonpara = JSONObject.parseObject(param);
        jsonpara.put("eid",eid);
        ModuleImpConfigHeadBean config = moduleImpConfigSrv.getModuleImpConfig(session.getEnt_id(), eid, billmoduleid);
        // The hook's return value is stored under "initvar" only after the call, so
        // beforeExcelImport sees the parameters without it, while importExcelSingle and
        // afterExcelImport receive it.
        Object initvar=rcm.executeClassMethod(srvname+".beforeExcelImport",session,jsonpara.toString());
        JSONObject json = null;
        jsonpara.put("initvar",initvar);
        for (FileImportObject fio:list) {
            // Only files ending in .xlsx (case-insensitive) are read; other files are skipped.
            // With several .xlsx files, each is verified and inserted in turn, and json keeps only
            // the last file's result.
            if(fio.getFilename().toLowerCase().endsWith(".xlsx")){
                json = Verify(session, jsonpara,srvname,fio.getStream(),config,maxRow);
            }
        }
        // StringUtils.isEmpty is true for null or "", so the after-hook is skipped when no .xlsx
        // file was read or when genrateRtnJSON set errmsg. errmsg is set only in non-submit mode,
        // so in submit mode the hook runs even when some rows failed.
        if (!StringUtils.isEmpty(json) && StringUtils.isEmpty(json.get("errmsg"))) {
            rcm.executeClassMethod(srvname + ".afterExcelImport", session, jsonpara.toString());
        }
        return ServiceResponse.buildSuccess(json);
    }


    /**
     * Reads every sheet of the workbook and returns genrateRtnJSON's summary. The maxrow argument
     * is not consulted in this body.
     */
    public JSONObject Verify(ServiceSession session, JSONObject param,String srvname,InputStream is,ModuleImpConfigHeadBean config, long maxrow) throws Exception {
        List<Map<String,Object>> list=new ArrayList<>();
        List<ImpErrMsgBean> errlist=new ArrayList<>();
        XSSFWorkbook xssfWorkbook = new XSSFWorkbook(is);
        // The full field list, default-parameter fields included, is also used by getColNames to
        // turn field keys into display names.
        List<ModuleImpConfigDetBean> fields=config.getModuleimpconfigdet();//存在默认参数的字段不需要校验是否为空，但是需要放到map中入库
        List<ModuleImpConfigDetBean> defaultfields=fields.stream().filter(s->"Y".equalsIgnoreCase(s.getDefaultparam())).collect(Collectors.toList());
        List<ModuleImpConfigDetBean> normalfields=fields.stream().filter(s->!"Y".equalsIgnoreCase(s.getDefaultparam())).collect(Collectors.toList());
        // uniquecols and norepeatcols are comma-separated field keys; both are checked through
        // repeatVerify against the same basemap.
        String uniquecols=config.getUniquecolumn();//校验是否唯一列，联合唯一
        String norepeatcols=config.getIsnorepeatfield();//非可重复列，不可重复
        // Holds one set of key strings under "unique" and one under "norepeat". The map lives for
        // the whole workbook, so a duplicate on a later sheet is also rejected.
        Map<Object, Set<String>> basemap=new HashMap<>();//存放唯一校验的字段的map

        // Counts every non-null data row, whether it later fails or not; this is the total shown
        // in the result message.
        int total=0;
        for (int numSheet = 0; numSheet < xssfWorkbook.getNumberOfSheets(); numSheet++) {//遍历sheet页
            XSSFSheet xssfSheet = xssfWorkbook.getSheetAt(numSheet);
            if (xssfSheet == null || xssfSheet.getRow(0) == null) {//空白sheet页没有标题行
                continue;
            }
            // Only as many columns are read as the header row has physical cells, so data to the
            // right of that count is ignored.
            int celcount=xssfSheet.getRow(0).getPhysicalNumberOfCells();//列数取自每个sheet的标题行
            for (int rowNum = impReadRow; rowNum < xssfSheet.getLastRowNum()+1; rowNum++) {//注意这里仅从第1行开始，因为第0行为列名；getLastRowNum是最后一行的下标，所以+1
                XSSFRow xssfRow = xssfSheet.getRow(rowNum);
                if (xssfRow == null) {
                    continue;
                }
                // Built from the configured field keys of this row; the same object is later
                // stored in the success list.
                JSONObject json=new JSONObject();
                total++;
                boolean success=true;
                // Labelled so that the first failing cell abandons the whole row; the row is then
                // counted only as an error.
                fors:for (int celNum=0;celNum<celcount;celNum++){//遍历每一行的每个单元格
                    final int col=celNum+1;
                    // Finds the field whose isorder equals the column index plus one, so cell
                    // index 2 maps to isorder 3; columns with no matching non-default field are
                    // skipped.
                    List<ModuleImpConfigDetBean> det1=normalfields.stream().filter(s->s.getIsorder()==col).collect(Collectors.toList());
                    if(!StringUtils.isEmpty(det1) && det1.size()>0){
                        ModuleImpConfigDetBean det=det1.get(0);
                        String colkey=det.getField();
                        String colname=det.getField_name();
                        XSSFCell cell = xssfRow.getCell(celNum);
                        // Starts as "" so that a missing cell falls through to the required check
                        // as empty.
                        Object cellValue = "";
                        if(!StringUtils.isEmpty(cell)){
                            try{//格式校验
                                // Conversion depends on both the cell type and the field's
                                // datatype (S, N, D). Any other datatype, an error cell or a
                                // formula cell throws, which reports a format error for the row.
                                switch (cell.getCellType()) {
                                    case XSSFCell.CELL_TYPE_BLANK:
                                        break;
                                    case XSSFCell.CELL_TYPE_ERROR:
                                        throw new Exception("格式错误");
                                    case XSSFCell.CELL_TYPE_FORMULA:
                                        throw new Exception("为表达式");
                                    case XSSFCell.CELL_TYPE_STRING:
                                        if("S".equalsIgnoreCase(det.getField_datatype())){
                                            //字符格式
                                            cellValue=cell.getStringCellValue();
                                        }else if("N".equalsIgnoreCase(det.getField_datatype())){
                                            // Text in a numeric field must parse as a double, so
                                            // "1,234" fails as a format error; "3.1400" becomes
                                            // "3.14", since "#.######" keeps up to six decimals
                                            // without grouping.
                                            cellValue = new DecimalFormat("#.######").format(Double.parseDouble(cell.getStringCellValue()));
                                        }else if("D".equalsIgnoreCase(det.getField_datatype())){
                                            // Text in a date field is parsed strictly with the
                                            // field's format, or yyyy-MM-dd when none is set, and
                                            // then re-formatted with the same pattern. Text that
                                            // does not match the pattern, or an impossible day, is
                                            // reported as a format error.
                                            cellValue= DateUtils.formatDateByFormat(DateUtils.parseDateStrictly(cell.getStringCellValue(), new String[]{StringUtils.isEmpty(det.getFormat())?"yyyy-MM-dd":det.getFormat()}), StringUtils.isEmpty(det.getFormat())?"yyyy-MM-dd":det.getFormat());
                                        }else{
                                            throw new Exception("格式错误");
                                        }
                                        break;
                                    case XSSFCell.CELL_TYPE_NUMERIC:
                                        if("S".equalsIgnoreCase(det.getField_datatype())) {
                                            // A number typed into a string field is written with
                                            // pattern "#", which rounds to a whole number, so 12.7
                                            // becomes "13".
                                            cellValue=new DecimalFormat("#").format(cell.getNumericCellValue());
                                        } else if("N".equalsIgnoreCase(det.getField_datatype())){
                                            //数字格式，不带千分位
                                            cellValue = new DecimalFormat("#.######").format(cell.getNumericCellValue());
                                        }else if("D".equalsIgnoreCase(det.getField_datatype())){
                                            //日期格式
                                            cellValue = DateUtils.formatDateByFormat(cell.getDateCellValue(), StringUtils.isEmpty(det.getFormat())?"yyyy-MM-dd":det.getFormat());
                                        }else{
                                            throw new Exception("格式错误");
                                        }
                                        break;
                                    case XSSFCell.CELL_TYPE_BOOLEAN:
                                        //布尔格式
                                        cellValue = String.valueOf(cell.getBooleanCellValue());

                                        break;
                                    default:
                                        // Any other cell type is read as a string.
                                        cellValue = cell.getStringCellValue();

                                }
                            }catch (Exception e){
                                success=false;
                                // The row label is the row's value for the tiprowcol field, which
                                // json holds only if that column was read before the failing cell.
                                handleErrMsg(session,config,ERRCODE.FormatError,"第"+json.get(config.getTiprowcol())+"行字段"+colname+e.getMessage(),errlist);
                                break  fors;
                            }
                        }
                        // A required field fails when the converted value is null or "", which
                        // covers missing cells, blank cells and empty strings.
                        if("Y".equals(det.getIsnonullfield()) && StringUtils.isEmpty(cellValue)) {//必填字段校验
                            success=false;
                            handleErrMsg(session,config,ERRCODE.NotNull,"第"+json.get(config.getTiprowcol())+"行字段"+colname+"非空",errlist);
                            break fors;
                        }else {
                            // Optional empty cells are still stored as "", so the key is present
                            // in the row passed on to the service.
                            json.put(colkey,cellValue);
                        }
                    }
                }
                if(!success){//存在错误校验时收集所有错误行，然后继续下一条
                    continue;
                }

                //“默认参数”列的字典json，取默认值 保存到map
                for (ModuleImpConfigDetBean field:defaultfields) {
                    // Default-parameter fields get their configured value on every row; they never
                    // come from the sheet.
                    json.put(field.getField(),field.getDefaultvalue());
                }
                // 校验数据是否唯一
                if(!repeatVerify(json,uniquecols,"unique",basemap)){
                    String uniquecolsname=getColNames(uniquecols,fields);
                    handleErrMsg(session,config,ERRCODE.NotRepeat,"第"+json.get(config.getTiprowcol())+"行数据"+uniquecolsname+"重复",errlist);
                    continue;
                }
                // 校验数据是否非可重复
                if(!repeatVerify(json,norepeatcols,"norepeat",basemap)){
                    String norepeatcolsname=getColNames(norepeatcols,fields);
                    handleErrMsg(session,config,ERRCODE.NotRepeat,"第"+json.get(config.getTiprowcol())+"行数据"+norepeatcolsname+"重复",errlist);
                    continue;
                }
                //最后单个上传一下，根据返回值做记录
                Object retdata = rcm.executeClassMethodForObjectJSON(srvname + ".importExcelSingle", session, param,json);
                JSONObject retjson=(JSONObject)retdata;
                // A null reply, a missing errcode or errcode "0" counts as success; any other
                // errcode is recorded with the service's errmsg.
                if (!StringUtils.isEmpty(retjson) && !StringUtils.isEmpty(retjson.get("errcode")) && !"0".equals(retjson.get("errcode"))) {
                    handleErrMsg(session, config, retjson.get("errcode").toString(), "第" + json.get(config.getTiprowcol()) + "行数据" + retjson.get("errmsg"), errlist);
                    continue;
                } else {
                    list.add(json);
                }
            }
        }
        return genrateRtnJSON(session.getEnt_id(),config,list,errlist,total);
    }

    /**
     * Maps comma-separated field keys to their display names. For "code,name" with names 编码 and 名称
     * this gives "编码,名称"; unknown keys are dropped and the trailing comma is cut.
     */
    public static String getColNames(String cols,List<ModuleImpConfigDetBean> list){
        List<String> collist=Arrays.asList(cols.split(","));
        String colsname="";
        for (String col:collist) {
            List<ModuleImpConfigDetBean> det = list.stream().filter(s -> s.getField().equals(col)).collect(Collectors.toList());
            if(!StringUtils.isEmpty(det) &&det.size()>0){
                colsname=colsname+det.get(0).getField_name()+",";
            }
        }
        if(!StringUtils.isEmpty(colsname)){
            colsname=colsname.substring(0,colsname.length()-1);
        }
        return colsname;
    }

    /**
     * Joins the non-empty values, each followed by "-", so code "A1" and name "X" give "A1-X-".
     * Empty values are skipped, so {a:"", b:"X"} and {a:"X", b:""} both give "X-" and count as the
     * same key.
     */
    public static String getColValue(JSONObject json,String[] cols){
        StringBuffer buf = new StringBuffer();
        for(String col:cols){
            Object object = json.get(col);

            if(!StringUtils.isEmpty(object)){
                 buf.append(object).append("-");
            }
        }
        return buf.toString();
    }

    /**
     * Returns true with no effect when cols is null or empty. Otherwise it adds the key string to
     * the set under key, and HashSet.add returning false means the key was seen before.
     */
    public static boolean repeatVerify(JSONObject json,String cols,String key,Map<Object, Set<String>> basemap) {
        if(!StringUtils.isEmpty(cols)){
            String s = getColValue(json, cols.split(","));
            Set<String> list=basemap.get(key);
            if(StringUtils.isEmpty(list)){
                list=new HashSet<String>();
            }
            if(!list.add(s)) {
                return false;
            }
            // Stores the set on first use; later calls get the same set back and change it in
            // place.
            basemap.put(key,list);
        }
        return true;
    }

    /**
     * Two modes, chosen by esubmit. With "Y", valid rows are inserted while the errors are stored.
     * Otherwise any error blocks the insert and the errors are returned as text.
     */
    public JSONObject genrateRtnJSON(long ent_id,ModuleImpConfigHeadBean config,List<Map<String,Object>> list,List<ImpErrMsgBean> errlist,int total) throws Exception{
        JSONObject json=new JSONObject();
        if ("Y".equals(config.getEsubmit())) {//需要提交
            // Valid rows go into the configured temporary table even when other rows failed; the
            // message then reads, for example, total 10, success 8, and failed 2.
            batchInsSrv.batchInsert(getStorageOperations(FMybatisTemplate.class), list, config.getTemptable(), 1000);
            String tips = "excel导入总条数" + total + "," + "成功条数" + list.size();
            if (!StringUtils.isEmpty(errlist) && errlist.size() > 0) {
                // All errors of this import share one sequence number from the "imperrseqno" rule,
                // and it is returned as seqno so the stored error rows can be found by it.
                long errseqno = globrulesrv.getnext(ent_id, "imperrseqno", "", "");
                errlist.forEach(err -> err.setSeqno(errseqno));
                excelImpErrSrv.batchInsertImpErr(errlist);
                json.put("seqno", errseqno);
                tips += "," + "失败条数" + errlist.size();
            }
            json.put("msg", tips);
        } else {
            String tips = "";
            // A single error stops the whole import: nothing is inserted, and the messages are
            // joined with commas into errmsg, which also keeps importExcel from calling
            // afterExcelImport.
            if (!StringUtils.isEmpty(errlist) && errlist.size() > 0) {//校验失败时终止
                tips = "存在错误行校验，导入终止。";
                // handleErrMsg stops at 21 entries in this mode, so a size above 20 means the
                // limit was reached.
                if (errlist.size() > maxErrRow) {
                    tips += "错误行数达到校验出错最大行数" + maxErrRow;
                }
                String msg = errlist.stream().map(p -> p.getErrmsg()).collect(Collectors.joining(","));
                json.put("errmsg", msg);
            } else {
                batchInsSrv.batchInsert(getStorageOperations(FMybatisTemplate.class), list, config.getTemptable(), 1000);
                tips = "excel导入成功总条数" + total;
            }
            json.put("msg", tips);
        }
        return json;
    }


    /**
     * Builds one error record stamped with a new key, the current time, the session's enterprise
     * and user, and the module config.
     */
    public void handleErrMsg(ServiceSession session,ModuleImpConfigHeadBean config,String errcode,String errmsg,List<ImpErrMsgBean> errlist) {
        ImpErrMsgBean err=new ImpErrMsgBean();
        err.setPh_key(UniqueID.getUniqueID());
        err.setPh_timestamp(new Date());
        err.setEnt_id(session.getEnt_id());
        err.setOperuser(session.getUser_code());
        err.setEid(config.getEid());
        err.setModuleid(config.getModuleid());
        err.setErrcode(errcode);
        err.setErrmsg(errmsg);
        // In submit mode every error is kept. Otherwise collection stops once the list exceeds
        // maxErrRow, although Verify keeps validating the remaining rows.
        if ("Y".equals(config.getEsubmit())) {//需要提交，所有的错误最后一起入库，不影响其他的继续上传
            errlist.add(err);
        }else {//校验失败时终止
            if(!StringUtils.isEmpty(errlist)&&errlist.size()>maxErrRow) {//收集指定数量的的错误记录并返回，不需要继续校验了
                return;
            }
            errlist.add(err);
        }
    }


    /**
     * 导出主方法
     */
    public String export(SXSSFWorkbook sxssfWorkbook,ServiceSession session, JSONObject jsonparam) throws Exception{
        // Fills the caller's workbook with the export and returns only the file name; the caller
        // owns writing and disposing of the workbook. moduleCode and queryid are required
        // parameters.
        long startTime = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

        /**
         *0. 权限校验和条件校验
         */
        checkPara(session, jsonparam);

        // 校验前端当前模块编码
        getParamWithCheck(jsonparam, "moduleCode", true ,"");
        // 校验模块对应的queryId
        getParamWithCheck(jsonparam, "queryid", true, "");

        /**
         * 1. 获取前端模板配置
         * 在根据功能的模块，前端动态循环生成配置，可以通过参数moduleCode精确到导出配置类
         */
        // uiclass中getItemCode对应sql语句中配置的查询字段，根据此字段去查询返回的map（sql返回为map）中存的值
        List<UiClass> exportcolconfig = getExportConfig(session,jsonparam);

        /**
         * 2. 获取数据
         */
        // 创建表头行样式，字体加粗
        CellStyle headStyle = headStyle(sxssfWorkbook);
        // 行样式，在内循环里，给每个单元格具体赋值
        List<CellStyle> detStyles = detailStyles(sxssfWorkbook,exportcolconfig);

        // 创建sql查询出来的动态map，根据前端传入的参数封装进去，然后赋值给查询dao
        Map<String,Object> mapparam=new HashMap<>();
        // ent_id is added first and the request keys are copied after it, so an "ent_id" key in
        // the request replaces the session's value.
        mapparam.put("ent_id",session.getEnt_id());
        for(String key:jsonparam.keySet()){
            mapparam.put(key,jsonparam.get(key));
        }
        String queryid = jsonparam.getString("queryid");
        ReportServiceImpl reportSrv = SpringBeanFactory.getContext().getBean(ReportServiceImpl.class);
        long count = reportSrv.count(queryid, mapparam);
        // Number of 20000-row pages, rounded up: a count of 45001 gives ceil(2.25005) = 3, and a
        // count of 0 gives 0, so no sheet is created.
        int sheets = (int) Math.ceil((double) count / maxWriteRowsSheet);// maxWriteRowsSheet是每个页签的最大行数
        /**
         * 3. 创建sheet页
         */
        ExecutorService sheetsThreadPool = Executors.newFixedThreadPool(1);
        List<CreateSheetThread> sheetTasks = new ArrayList<>();
        // 每个sheet页交给线程池中的任务去写
        for (int pageNo = 1; pageNo <= sheets && (pageNo * maxWriteRowsSheet) <= maxWriteRows; pageNo++){
            int startRows = (pageNo - 1) * maxWriteRowsSheet + 1;
            int endRows = pageNo * maxWriteRowsSheet;
            // The last page's end is clipped to the count, so page 3 of 45001 rows is named
            // "Sheet3(40001-45001条)".
            if (endRows > count) {
                endRows = (int)count;
            }
            Sheet sheet = sxssfWorkbook.createSheet("Sheet" + pageNo + "(" + startRows + "-" + endRows + "条)");
            // 每个任务用自己的分页查询去写sheet
            CreateSheetThread task = new CreateSheetThread(sheet,exportcolconfig, headStyle, detStyles, queryid, mapparam,pageNo);
            sheetTasks.add(task);
            // The pool has one thread, so the sheets are filled one after another. Each task still
            // runs its query in the pool thread, which is where createSheet sets the page.
            sheetsThreadPool.execute(task);
        }
        sheetsThreadPool.shutdown();
        try {
            // Waits up to one hour; if the wait times out, isStop is false and the code carries on
            // to the error check anyway.
            boolean isStop = sheetsThreadPool.awaitTermination(1, TimeUnit.HOURS);
            System.out.println("is pool finished: "+isStop);
            System.out.println("共耗时:" + (System.currentTimeMillis() - startTime)/1000.0 + "s");
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Errors are checked in page order, so the earliest failed page's exception is the one
        // thrown.
        for (CreateSheetThread task : sheetTasks) {
            if (task.error != null) {
                throw task.error;
            }
        }

        // Sheet names are sorted as strings and each sheet is moved to its sorted position. With
        // at most 5 pages, names Sheet1 to Sheet5 sort in page order.
        String [] sheetnames = new String[sxssfWorkbook.getNumberOfSheets()];
        for(int i = 0; i < sxssfWorkbook.getNumberOfSheets(); i  ++) {
            // 收集所有sheet页名称
            sheetnames[i] = sxssfWorkbook.getSheetName(i);
        }
        Arrays.sort(sheetnames);
        for(int i = 0; i < sheetnames.length; i  ++) {
            sxssfWorkbook.setSheetOrder(sheetnames[i], i);
        }
        // The count in the name is the full query count, even when the sheets stop at 100000 rows;
        // moduleCode "sales" gives "sales_<yyyyMMdd>(合计45001条).xlsx".
        return jsonparam.get("moduleCode") + "_" + sdf.format(new Date()) +"(合计"+count +"条).xlsx";
    }

    /**
     * One bold, centred, text-format style shared by the header cells of every sheet.
     */
    public CellStyle headStyle(SXSSFWorkbook sxssfWorkbook){
        CellStyle headStyle = sxssfWorkbook.createCellStyle();
        // 自定义样式
        headStyle.setBorderTop(CellStyle.BORDER_THIN);
        headStyle.setBorderBottom(CellStyle.BORDER_THIN);
        headStyle.setBorderLeft(CellStyle.BORDER_THIN);
        headStyle.setBorderRight(CellStyle.BORDER_THIN);
        headStyle.setAlignment(CellStyle.ALIGN_CENTER);
        headStyle.setVerticalAlignment(CellStyle.VERTICAL_CENTER);
        headStyle.setDataFormat(sxssfWorkbook.createDataFormat().getFormat("@"));
        headStyle.setWrapText(true);
        // 字体样式
        Font f = sxssfWorkbook.createFont();
        f.setFontHeightInPoints((short) 9);
        f.setBoldweight(Font.BOLDWEIGHT_BOLD);
        headStyle.setFont(f);
        return headStyle;
    }

    // 列样式
    public List<CellStyle> detailStyles(SXSSFWorkbook sxssfWorkbook, List<UiClass> exportconfigs){
        // One style per exported column, in the same order as exportcolconfig, so createSheet can
        // pick a column's style with detStyles.get(cellnum).
        List<CellStyle> detailStyles = new ArrayList<>();
        for(int cellnum=0;cellnum<exportconfigs.size();cellnum++){
            CellStyle cellstyle =  sxssfWorkbook.createCellStyle();
            cellStyle(sxssfWorkbook,cellstyle,exportconfigs.get(cellnum).getPropertys());
            detailStyles.add(cellstyle);
        }
        return detailStyles;
    }

    // 列propertys样式（内容对齐）
    public void cellStyle(SXSSFWorkbook sxssfWorkbook, CellStyle cellStyle,List<UiProperty> properties) {
        //设置边框
        cellStyle.setBorderBottom(CellStyle.BORDER_THIN);
        cellStyle.setBorderLeft(CellStyle.BORDER_THIN);
        cellStyle.setBorderRight(CellStyle.BORDER_THIN);
        cellStyle.setBorderTop(CellStyle.BORDER_THIN);
        //设置居中
        cellStyle.setVerticalAlignment(CellStyle.VERTICAL_CENTER);
        //设置为文本格式 00001 就为 00001
        cellStyle.setDataFormat(sxssfWorkbook.createDataFormat().getFormat("@"));

        // 根据列的属性设置单元格内容对齐方式
        if(properties.stream().anyMatch(o -> "contentAlign".equals(o.getPropertyName()))){
            // Only the first contentAlign property counts; a value other than center, left or
            // right, or no such property at all, gives left alignment.
            UiProperty uiProperty = properties.stream().filter(o -> "contentAlign".equals(o.getPropertyName())).collect(Collectors.toList()).get(0);
            if("center".equals(uiProperty.getPropertyValue())){
                cellStyle.setAlignment(CellStyle.ALIGN_CENTER);
            }else if("left".equals(uiProperty.getPropertyValue())){
                cellStyle.setAlignment(CellStyle.ALIGN_LEFT);
            }else if("right".equals(uiProperty.getPropertyValue())){
                cellStyle.setAlignment(CellStyle.ALIGN_RIGHT);
            }else {
                cellStyle.setAlignment(CellStyle.ALIGN_LEFT);
            }
        }else {
            cellStyle.setAlignment(CellStyle.ALIGN_LEFT);
        }

        //自动换行
        cellStyle.setWrapText(true);
    }

    /**
     * Fetches the UI configuration over REST and reduces it to the list of exported grid columns.
     * A non-"0" return code or any other failure is rethrown as ServiceException "50000" with the
     * moduleCode and the cause's message.
     */
    public List<UiClass> getExportConfig(ServiceSession session,JSONObject jsonparam) {
        /**
         * 0. 后台调用前端参数配置，一个模块id（或一个导出id）对应一个功能的查询导出配置，以moduleCode区分查询配置
         */
        JSONObject rtnjson = null;
        try{
            ServiceResponse resp = RestClientUtils.getRestUtils().sendRequest(session, "calnotor.uiconfig.getUiConfig", jsonparam.toJSONString());
            // 如果获取配置失败，则抛出异常
            if(!"0".equalsIgnoreCase(resp.getReturncode())) {
                throw new ServiceException(resp.getReturncode(), resp.getData().toString());
            }
            rtnjson=(JSONObject)resp.getData();
        }catch (Exception e){
            throw new ServiceException("50000","获取模块导出配置错误:[{0}]-[{1}]",jsonparam.get("moduleCode"),e.getMessage());
        }

        // The reply carries two JSON arrays, the UI classes and their properties, which are linked
        // by itemId below.
        List<UiClass> uiclass = JSON.parseArray(rtnjson.getString("uiclass"),UiClass.class);
        List<UiProperty> uiproperty = JSON.parseArray(rtnjson.getString("uiproperty"),UiProperty.class);

        // 可能存在一个grid多次配置在导出里面。需要查询itemCode=gridConfig的才是真正的grid配置
        List<UiClass> uidetailconfig = uiclass.stream().filter(o->o.getItemCode().equals("gridConfig") && o.getItemClass()==2)
                .peek(o->o.setChildrens(uiClassSrv.getChildCategoryList(o,uiclass)))
                .sorted(Comparator.comparingInt(UiClass::getSort)).collect(Collectors.toList());

        // 真正的grid场景（一个模块配置一个grid）
        List<UiClass> details = uidetailconfig.get(0).getChildrens().get(0).getChildrens();

        // The columns are the children of the first child of the gridConfig class (itemClass 2)
        // with the lowest sort value; get(0) throws when no such class or child exists.
        List<UiClass> exportcolconfig = new ArrayList<>();
        for (UiClass ui : details) {
            // details赋值propertys
            ui.setPropertys(uiproperty.stream().filter(o->o.getItemId().equals(ui.getItemId())).collect(Collectors.toList()));
            // 过滤掉isExport 等于N的部分
            if(!ui.getPropertys().stream().anyMatch(o -> "isExport".equals(o.getPropertyName()) && "N".equals(o.getPropertyValue()))){
                // A column with an isExport property of "N" is left out. Otherwise a textName
                // property replaces itemCode, which createSheet uses as the key into each query
                // result map.
                if(ui.getPropertys().stream().anyMatch(o -> "textName".equals(o.getPropertyName()))){
                    // 用textName的值作为从查询结果map中取值的key
                    List<UiProperty> collect = ui.getPropertys().stream().filter(o -> "textName".equals(o.getPropertyName())).collect(Collectors.toList());
                    UiProperty uiProperty = collect.get(0);
                    ui.setItemCode(uiProperty.getPropertyValue());
                }
                exportcolconfig.add(ui);
            }
        }
        return exportcolconfig;
    }

    /**
     * PageHelper.startPage sets the paging for the next query on the current thread, so it must
     * run right before doQuery in the same thread. Page pageNo of size 20000 returns rows
     * (pageNo-1)*20000+1 onwards, and false skips the count query. An empty page leaves the sheet
     * without even a header row.
     */
    public void createSheet(Sheet sheet,List<UiClass> configs,CellStyle headStyle,List<CellStyle> detStyles,String queryid,Map<String,Object> mapparam,int pageNo) throws Exception {
        ReportServiceImpl reportSrv = SpringBeanFactory.getContext().getBean(ReportServiceImpl.class);
        com.github.pagehelper.PageHelper.startPage(pageNo, maxWriteRowsSheet, false);
        List<Map<String, Object>> list = reportSrv.doQuery(queryid, mapparam, null, null);
        if(StringUtils.isEmpty(list) || list.size() <= 0) return;
        ((SXSSFSheet) sheet).trackAllColumnsForAutoSizing();
        // 表头
        sheet.createFreezePane( 0, 1 );
        // The header text comes from each column's itemName, with all header cells in the shared
        // headStyle.
        Row header = sheet.createRow(0);
        for(int cellnum=0;cellnum<configs.size();cellnum++) {
            Cell cell = header.createCell(cellnum);
            cell.setCellValue(configs.get(cellnum).getItemName());
            cell.setCellStyle(headStyle);
        }
        // 数据
        for(int rownum = 0; rownum< list.size(); rownum++){
            // Data rows start at index 1 because row 0 is the header.
            Row row = sheet.createRow(rownum+1);
            Map<String, Object> map = list.get(rownum);
            for(int cellnum=0;cellnum<configs.size();cellnum++) {
                // 设置单元格格式用于导出
                Cell cell = row.createCell(cellnum);
                cell.setCellStyle(detStyles.get(cellnum));
                // A key missing from the result map gives null, and setCellsValue leaves that cell
                // without a value.
                setCellsValue(cell,configs.get(cellnum).getPropertys(),map.get(configs.get(cellnum).getItemCode()));
            }
        }
        // 列宽自动适应
        for(int cellnum=0;cellnum<configs.size();cellnum++) {
            // autoSizeColumn on an SXSSF sheet needs the column tracking enabled before any rows
            // were written, since flushed rows are no longer in memory.
            sheet.autoSizeColumn(cellnum);
        }
    }

    public Sheet createSheetNew(Sheet sheet,List<UiClass> configs,CellStyle headStyle,List<CellStyle> detStyles,String queryid,Map<String,Object> mapparam,int pageNo) throws Exception {
        ReportServiceImpl reportSrv = SpringBeanFactory.getContext().getBean(ReportServiceImpl.class);
        com.github.pagehelper.PageHelper.startPage(pageNo, maxWriteRowsSheet, false);
        List<Map<String, Object>> list = reportSrv.doQuery(queryid, mapparam, null, null);
        // Same steps as createSheet, but it returns the sheet, also when the page is empty.
        if(StringUtils.isEmpty(list) || list.size() <= 0) return sheet;
        ((SXSSFSheet) sheet).trackAllColumnsForAutoSizing();
        // 表头
        sheet.createFreezePane( 0, 1 );
        Row header = sheet.createRow(0);
        for(int cellnum=0;cellnum<configs.size();cellnum++) {
            Cell cell = header.createCell(cellnum);
            cell.setCellValue(configs.get(cellnum).getItemName());
            cell.setCellStyle(headStyle);
        }
        // 数据
        for(int rownum = 0; rownum< list.size(); rownum++){
            Row row = sheet.createRow(rownum+1);
            Map<String, Object> map = list.get(rownum);
            for(int cellnum=0;cellnum<configs.size();cellnum++) {
                // 设置单元格格式用于导出
                Cell cell = row.createCell(cellnum);
                cell.setCellStyle(detStyles.get(cellnum));
                setCellsValue(cell,configs.get(cellnum).getPropertys(),map.get(configs.get(cellnum).getItemCode()));
            }
        }
        // 列宽自动适应
        for(int cellnum=0;cellnum<configs.size();cellnum++) {
            sheet.autoSizeColumn(cellnum);
        }
        return sheet;
    }

    /**
     * Writes every value as a string, matching the "@" text format of the column styles. Null or
     * "" values are not written. Formatting follows the column's fieldType, format and vtype
     * properties, and only the first matching property is used.
     */
    public void setCellsValue(Cell cell,List<UiProperty> properties,Object object){
        if(!StringUtils.isEmpty(object)){
            // 根据列的属性-字段类型来判断是数字类型还是字符类型
            if(properties.stream().anyMatch(o -> "fieldType".equals(o.getPropertyName()))){
                UiProperty uiProperty = properties.stream().filter(o -> "fieldType".equals(o.getPropertyName())).collect(Collectors.toList()).get(0);

                // "D" is tested before "N", so a fieldType containing both letters is treated as a
                // date.
                if(uiProperty.getPropertyValue().contains("D")){
                    // fieldType包含D--日期对象
                    SimpleDateFormat sdf = null;
                    // 有format时按format，否则vtype=date为yyyy-MM-dd，vtype=datetime为yyyy-MM-dd HH:mm:ss，其余为yyyy-MM-dd
                    List<UiProperty> formats = properties.stream().filter(o -> "format".equals(o.getPropertyName())).collect(Collectors.toList());
                    if(!StringUtils.isEmpty(formats) && formats.size() > 0){
                        sdf = new SimpleDateFormat(formats.get(0).getPropertyValue());
                    }else if("date".equals(properties.stream().filter(o -> "vtype".equals(o.getPropertyName())).collect(Collectors.toList()).get(0).getPropertyValue())){
                        sdf = new SimpleDateFormat("yyyy-MM-dd");
                    }else if("datetime".equals(properties.stream().filter(o -> "vtype".equals(o.getPropertyName())).collect(Collectors.toList()).get(0).getPropertyValue())){
                        sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    }else {
                        sdf = new SimpleDateFormat("yyyy-MM-dd");
                    }
                    try {
                        // The value's text is parsed with the chosen pattern and re-formatted. A
                        // datetime string parsed with yyyy-MM-dd keeps only its date part, since
                        // parse reads a leading match. A value that does not parse leaves the cell
                        // empty after the stack trace is printed.
                        java.util.Date date = sdf.parse(object.toString());
                        cell.setCellValue(sdf.format(date));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }else if(uiProperty.getPropertyValue().contains("N")){
                    // fieldType包含N--数字类型，有format时按n、c、p格式化，否则单元格直接赋值
                    List<UiProperty> formats = properties.stream().filter(o -> "format".equals(o.getPropertyName())).collect(Collectors.toList());
                    if(!StringUtils.isEmpty(formats) && formats.size() > 0){
                        // The value must parse as a double, and numberFormat then applies the n, c
                        // or p pattern.
                        cell.setCellValue(numberFormat(formats.get(0).getPropertyValue(),Double.parseDouble(object.toString())));
                    }else {
                        cell.setCellValue(object.toString());
                    }
                }else{
                    // 其它类型，cell直接赋值
                    cell.setCellValue(object.toString());
                }
            }else {
                cell.setCellValue(object.toString());
            }
        }
    }

    // 按n、c、p格式化数字
    public String numberFormat(String format,double object){
        // The prefix picks the pattern and the digits after it set the decimals. "n2" gives
        // "#.##", so 1234.5 becomes "1234.5". "c2" gives "#,###.##", so 1234567.891 becomes
        // "1,234,567.89". "p1" gives "##.0%", so 0.1234 becomes "12.3%". A non-numeric suffix
        // throws NumberFormatException. Any other prefix leaves pattern null, and constructing
        // DecimalFormat with null throws.
        String pattern = null;

        if(format.startsWith("n")){
            // 常用浮点数格式化
            int length = Integer.parseInt(format.substring(1));
            // 整数部分
            pattern = "#";
            // 小数点保留位数
            if(length > 0)
            {
                pattern += ".";
                for(int i=0;i<length;i++)
                {
                    pattern += "#";
                }
            }
        }else if(format.startsWith("c")){
            // 货币格式化
            int length = Integer.parseInt(format.substring(1));
            pattern = "#,###";//每三位用逗号分隔
            // 货币位数
            if(length > 0){
                pattern += ".";
                for (int i = 0; i < length; i++) {
                    pattern += "#";
                }
            }
        }else if(format.startsWith("p")){
            // 百分比格式化
            int length = Integer.parseInt(format.substring(1));
            pattern = "##";
            // 百分比位数
            if (length > 0) {
                pattern += ".";
                for (int i = 0; i < length; ++i) {
                    pattern += "0";
                }
            }
            pattern += "%";
        }
        DecimalFormat df = new DecimalFormat(pattern);
        return df.format(object);
    }
}
