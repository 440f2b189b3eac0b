/*
 * Turns uploaded spreadsheets and delimited text into fastjson arrays of row objects, and renders
 * lists of row maps as an HTML table that spreadsheet programs open as a sheet. The main import
 * path picks a workbook type from the file name or a type code and loads per-module column
 * settings through getimpconfig, from Spring properties or from the shared impconfig reader. It
 * then walks the first sheet row by row: isValidRow decides whether to continue, getCellValue
 * turns each evaluated cell into a Java value, and formatval converts it by the configured data
 * type before an optional row callback sees the row. The XLS, XLSX and TXT readers are simpler
 * variants that take column names from an argument or a header row and enforce a row limit. The
 * static env and impconfig fields are shared by every caller.
 */
package com.calnotor.ocp.common.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.FileImportObject;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.rest.ServiceLogs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.util.StringUtils;

/**
 * Execl 工具类
 * 功能包含 数据校验读取execl,写execl
 * 
 *
 */

public class ExcelUtils
{

    /**
     * Compared ignoring case in execltoJSONArray, where any type code other than XLS is opened as
     * an XLSX workbook.
     */
    public static final String XLS = "XLS";
    public static final String XLSX = "XLSX";

    //datatype
    public static final String DATATYPE_STRING = "S";
    /**
     * Data type codes read by formatval, matched ignoring case, so "n" selects numeric conversion
     * just as "N" does.
     */
    public static final String DATATYPE_NUMBER = "N";
    public static final String DATATYPE_DATE = "D";

    /**
     * Loaded from impconfig.ini by getimpconfig on its first file-based lookup, then reused by
     * every later call.
     */
    public static final IniReader impconfig = new IniReader();

    /**
     * The tab splits each line in the GBK text reader, while the comma below splits that reader's
     * list of field names.
     */
    public static final String fieldLimitChar = "\t";
    public static final String fieldLimit = ",";

    //spring环境变量
    @Autowired
    private static Environment env;

    /**
     * 字符串是否为数字
     *
     * @param str str
     * @return true/false
     */
    public static boolean isNumeric(String str)
    {
        // An empty string passes because the loop never runs, and a sign or decimal point fails,
        // so "12" is numeric while "-12" and "12.0" are not.
        for (int i = 0; i < str.length(); i++)
        {
            if (!Character.isDigit(str.charAt(i)))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * str empty check
     */
    private static boolean isEmpty(String s)
    {
        return s == null || s.isEmpty();
    }

    /**
     * Falls back only for null or ""; a string of spaces is returned unchanged.
     */
    private static String defaultIfEmpty(String s, String defaultValue)
    {
        return isEmpty(s) ? defaultValue : s;
    }

    /**
     * Escapes the five HTML-sensitive characters one at a time so header text and string values
     * cannot change the table markup; for example a<b & "c" becomes a&lt;b &amp; &quot;c&quot;,
     * and null becomes "".
     */
    private static String escapeHtml(String s)
    {
        if (s == null)
        {
            return "";
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            switch (c)
            {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\'':
                    sb.append("&#39;");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Emits one column width, one bold header cell and one data cell per entry of fields, in that
     * order. cols may be null, and any field missing from it gets 140px; a display name falls back
     * to the field name itself; displays and formats are dereferenced, so they must not be null.
     * The vnd.ms-excel.numberformat style on each data cell tells the spreadsheet how to show its
     * value.
     */
    public static String buildExcelHtml(
            List<String> fields,
            Map<String, String> displays,
            Map<String, String> formats,
            List<Map<String, Object>> datas,
            Map<String, Integer> cols)
    {
        StringBuilder html = new StringBuilder();
        html.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">\r\n");
        html.append("<table cellspacing=\"0\" cellpadding=\"5\" rules=\"all\" border=\"1\">\r\n");
        html.append("  <colgroup>\r\n");
        for (String field : fields)
        {
            int colWidth = cols != null && cols.containsKey(field) ? cols.get(field) : 140;
            html.append(String.format("    <col style=\"width:%dpx;\">\r\n", colWidth));
        }
        html.append("  </colgroup>\r\n");
        html.append("  <tr style=\"font-weight:bold; white-space:nowrap;\">\r\n");
        for (String field : fields)
        {
            String display = displays.getOrDefault(field, field);
            html.append(String.format("    <td>%s</td>\r\n", escapeHtml(display)));
        }
        html.append("  </tr>\r\n");

        // With no data rows, the output is the header row followed by the closing tag.
        if (null == datas || datas.isEmpty())
        {
            html.append("</table>\r\n");
            return html.toString();
        }
        for (Map<String, Object> data : datas)
        {
            html.append("  <tr>\r\n");
            for (String field : fields)
            {
                Object value = data.get(field);
                if (null == value)
                {
                    // A null value still gets a cell so that later columns stay aligned; the @
                    // format marks it as text.
                    html.append("    <td style=\"vnd.ms-excel.numberformat:@\">&nbsp;</td>\r\n");
                    continue;
                }
                String format = formats.getOrDefault(field, "");
                if (value instanceof Date)
                {
                    long time = ((Date) value).getTime();
                    // Dates become spreadsheet day serials: local milliseconds since the Unix
                    // epoch divided by 86400000 ms per day, plus the 25569 days between the
                    // spreadsheet day zero and the epoch. For time 86400000 in a zone with no
                    // offset, 86400000 / 86400000 = 1 and 1 + 25569 = 25570. Integer division
                    // drops the time of day.
                    long days = ((time + TimeZone.getDefault().getOffset(time)) / 86400000) + 25569L;
                    html.append(String.format("    <td style=\"vnd.ms-excel.numberformat:%s\">%d</td>\r\n", defaultIfEmpty(format, "yyyy-mm-dd"), days));
                }
                else if (value instanceof Number)
                {
                    String fmt = format;
                    if (isEmpty(fmt))
                    {
                        // Only Integer, Long and Short default to the plain "0" format; every
                        // other Number, such as Double, BigDecimal or Byte, defaults to two
                        // decimals with thousands separators, and is written through its toString.
                        if (value instanceof Integer || value instanceof Long || value instanceof Short)
                        {
                            fmt = "0";
                        }
                        else
                        {
                            fmt = "#,##0.00";
                        }
                    }
                    html.append(String.format("    <td style=\"vnd.ms-excel.numberformat:%s\">%s</td>\r\n", fmt, value));
                }
                else
                {
                    // Values that are neither dates nor numbers are escaped and default to the
                    // text format @, which keeps leading zeros and long digit strings as typed.
                    String fmt = defaultIfEmpty(format, "@");
                    html.append(String.format("    <td style=\"vnd.ms-excel.numberformat:%s\">%s</td>\r\n", fmt, escapeHtml(value.toString())));
                }
            }
            html.append("  </tr>\r\n");
        }
        html.append("</table>\r\n");
        return html.toString();
    }

    /**
     * Reads one record per line with tab-separated values, keying each value by the name at its
     * position in flds; past the end of flds, or when flds is empty, the key is the index as a
     * string. A column named birthday is converted by formatval as a date, and every row gets a
     * custtype entry. The row limit is checked only after the whole stream is read, a count equal
     * to maxrow is rejected too, and a maxrow of zero or less means no limit.
     */
    public static JSONArray TXTtoJSONArray(InputStream is, String flds, long maxrow, String custtype) throws Exception
    {

        JSONArray array = new JSONArray();
        //字段名
        String[] fields = null;
        if (!StringUtils.isEmpty(flds))
            fields = flds.split(fieldLimit);
        // The stream passed in is closed in the finally block below, so the caller gets it back
        // consumed and closed.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "gbk"));

        String line_record = null;

        try
        {
            // An IOException while reading is printed and swallowed, so the rows read before it
            // are still returned, subject to the row limit.
            while ((line_record = reader.readLine()) != null)
            {
                // String.split drops trailing empty strings, so a line a\tb\t\t yields two values
                // and the last columns are absent from the object rather than empty.
                JSONObject json = new JSONObject();
                // 以制表符作分隔
                String[] values = line_record.split(fieldLimitChar);
                // 产生一行的记录放到json数组里
                for (int celNum = 0; celNum < values.length; celNum++)
                {
                    // 保存字段名
                    String colkey = fields != null && celNum < fields.length ? fields[celNum] : String.valueOf(celNum);
                    //特殊处理
                    if (colkey.equals("birthday"))
                        json.put(colkey, formatval(values[celNum], "D"));
                    else
                        json.put(colkey, values[celNum]);
                }
                // Added after the column loop, so it replaces any column value that was also keyed
                // custtype.
                json.put("custtype", custtype);
                array.add(json);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                // Runs even when reading failed; a failure while closing is only printed.
                is.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        //判断是否超过了允许的行数
        if (maxrow > 0 && array.size() >= maxrow)
            throw new ServiceException("10000", "limit rows {0},excel rows {1}", maxrow, array.size());
        return array;
    }

    /**
     * Same as TXTtoJSONArray but for UTF-8 lines split on every comma, with no quoting recognised,
     * no birthday conversion and no custtype entry; the same after-the-fact row limit applies.
     */
    public static JSONArray TXTtoJSONAray(InputStream is, String flds, long maxrow, String custtype) throws Exception
    {

        JSONArray array = new JSONArray();
        //字段名
        String[] fields = null;
        if (!StringUtils.isEmpty(flds))
            fields = flds.split(",");
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "utf-8"));
        String line_record = null;
        try
        {
            while ((line_record = reader.readLine()) != null)
            {
                JSONObject json = new JSONObject();
                // 以逗号作分隔
                String[] values = line_record.split(",");
                // 产生一行的记录放到json数组里
                for (int celNum = 0; celNum < values.length; celNum++)
                {
                    // 保存字段名
                    String colkey = fields != null && celNum < fields.length ? fields[celNum] : String.valueOf(celNum);
                    // As in the tab reader, empty values after the last non-empty one are dropped
                    // by split and never appear as keys.
                    json.put(colkey, values[celNum]);
                }
                array.add(json);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                is.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        //判断是否超过了允许的行数
        if (maxrow > 0 && array.size() >= maxrow)
            throw new ServiceException("10000", "limit rows {0},excel rows {1}", maxrow, array.size());
        return array;
    }


    /**
     * Reads every sheet of an XLS workbook and skips row 0 of each as a header. Field names come
     * from flds or, when it is empty, from the header of the first sheet that has a row after row
     * 0, and are then reused for all later sheets. Cells become Boolean, Double or String, with
     * missing and blank cells as "". The row count restarts on each sheet, so maxrow limits each
     * sheet separately, while the error message reports the total collected so far.
     */
    public static JSONArray XLStoJSONArray(InputStream is, String flds, long maxrow) throws Exception
    {

        JSONArray array = new JSONArray();

        //字段名
        String[] fields = null;

        if (!StringUtils.isEmpty(flds))
            fields = flds.split(",");

        HSSFWorkbook hssfWorkbook = new HSSFWorkbook(is);

        for (int numSheet = 0; numSheet < hssfWorkbook.getNumberOfSheets(); numSheet++)
        {
            HSSFSheet hssfSheet = hssfWorkbook.getSheetAt(numSheet);
            if (hssfSheet == null)
                continue;

            if (fields == null && hssfSheet.getLastRowNum() >= 1)
            {
                //识别表头
                HSSFRow hssfRow = hssfSheet.getRow(0);
                if (hssfRow != null)
                {
                    // getLastCellNum is one past the last cell index, so a header filling columns
                    // A to D gives four names.
                    fields = new String[hssfRow.getLastCellNum()];
                    for (int i = 0; i < fields.length; i++)
                    {
                        HSSFCell cell = hssfRow.getCell(i);
                        fields[i] = cell.getStringCellValue();
                    }
                }
            }

            int total = 0;
            // 循环输出行数
            for (int rowNum = 1; rowNum < hssfSheet.getLastRowNum() + 1; rowNum++)
            {
                // Rows never written come back as null and are skipped without being counted.
                HSSFRow hssfRow = hssfSheet.getRow(rowNum);
                if (hssfRow == null)
                    continue;

                Object value;
                JSONObject json = new JSONObject();
                // 循环输出列数
                int celcount = (fields != null ? fields.length : (int) hssfRow.getLastCellNum());
                // With field names, exactly that many columns are read by position, so cells to
                // their right are ignored and missing ones become "".
                for (int celNum = 0; celNum < celcount; celNum++)
                {
                    // 保存字段名
                    String colkey = (fields != null ? fields[(celNum)] : String.valueOf(celNum));
                    // 循环获得每个单元格

                    HSSFCell cell = hssfRow.getCell(celNum);
                    // 判断单元格的值是否为空
                    if (cell == null)
                    {
                        value = "";
                    }
                    // 判断是否为布尔数据
                    else if (cell.getCellTypeEnum() == CellType.BOOLEAN)
                    {
                        value = cell.getBooleanCellValue();
                    }
                    // 判断是否为数字数据
                    else if (cell.getCellTypeEnum() == (CellType.NUMERIC))
                    {
                        // Date cells are numeric too and arrive here as a Double; unlike
                        // getCellValue, nothing checks for date formatting.
                        value = cell.getNumericCellValue();
                    }
                    // 判断是否为空数据
                    else if (cell.getCellTypeEnum() == CellType.BLANK)
                    {
                        value = "";
                    }
                    else
                    {
                        value = cell.getStringCellValue();
                    }

                    json.put(colkey, value);
                }
                // Only added rows are counted, so with maxrow 3 the exception is thrown as soon as
                // a sheet's third data row is added.
                total++;
                array.add(json);

                //判断是否超过了允许的行数
                if (maxrow > 0 && total >= maxrow)
                    throw new ServiceException("10000", "limit rows {0},excel rows {1}", maxrow, array.size());
            }
        }

        return array;

    }

    /**
     * Same steps as XLStoJSONArray applied to an XLSX workbook, including the header shared across
     * sheets and the per-sheet row limit.
     */
    public static JSONArray XLSXtoJSONArray(InputStream is, String flds, long maxrow) throws Exception
    {

        JSONArray array = new JSONArray();

        //字段名
        String[] fields = null;

        if (!StringUtils.isEmpty(flds))
            fields = flds.split(",");

        XSSFWorkbook xssfWorkbook = new XSSFWorkbook(is);

        for (int numSheet = 0; numSheet < xssfWorkbook.getNumberOfSheets(); numSheet++)
        {
            XSSFSheet xssfSheet = xssfWorkbook.getSheetAt(numSheet);
            if (xssfSheet == null)
                continue;

            if (fields == null && xssfSheet.getLastRowNum() >= 1)
            {
                //识别表头
                XSSFRow xssfRow = xssfSheet.getRow(0);
                if (xssfRow != null)
                {
                    fields = new String[xssfRow.getLastCellNum()];
                    for (int i = 0; i < fields.length; i++)
                    {
                        XSSFCell cell = xssfRow.getCell(i);
                        fields[i] = cell.getStringCellValue();
                    }
                }
            }

            int total = 0;
            // 循环输出行数
            for (int rowNum = 1; rowNum < xssfSheet.getLastRowNum() + 1; rowNum++)
            {
                XSSFRow xssfRow = xssfSheet.getRow(rowNum);
                if (xssfRow == null)
                    continue;

                Object value;
                JSONObject json = new JSONObject();
                // 循环输出列数
                int celcount = (fields != null ? fields.length : (int) xssfRow.getLastCellNum());
                for (int celNum = 0; celNum < celcount; celNum++)
                {
                    // 保存字段名
                    String colkey = (fields != null ? fields[(celNum)] : String.valueOf(celNum));
                    // 循环获得每个单元格
                    XSSFCell cell = xssfRow.getCell(celNum);
                    // 判断单元格的值是否为空
                    if (cell == null)
                    {
                        value = "";
                    }
                    // 判断是否为布尔数据
                    else if (cell.getCellTypeEnum() == CellType.BOOLEAN)
                    {
                        value = cell.getBooleanCellValue();
                    }
                    // 判断是否为数字数据
                    else if (cell.getCellTypeEnum() == CellType.NUMERIC)
                    {
                        value = cell.getNumericCellValue();
                    }
                    // 判断是否为空数据
                    else if (cell.getCellTypeEnum() == CellType.BLANK)
                    {
                        value = "";
                    }
                    else
                    {
                        value = cell.getStringCellValue();
                    }

                    json.put(colkey, value);
                }
                total++;
                array.add(json);

                //判断是否超过了允许的行数
                if (maxrow > 0 && total >= maxrow)
                    throw new ServiceException("10000", "limit rows {0},excel rows {1}", maxrow, array.size());
            }
        }

        return array;
    }


    //获取指定sheet的配置,目前所有sheet共用同一份配置
    public static Map<String, String> getconfig(Map<String, String> config, int sheetnum)
    {
        // sheetnum is ignored and the same map serves every sheet; execltoJSONArray only asks for
        // sheet 0.
        return config;
    }

    //按照给定的类型校验值
    public static String checkval(Object val, String checktype, boolean ibriase)
    {
        return null;
    }


    //按数据类型格式化值: S 字符串, N 数值, D 日期
    public static Object formatval(Object val, String datatype) throws ParseException
    {
        // Returns val unchanged when val is null or "", when datatype is empty, or when datatype
        // is not one of the three codes. For S, strings are trimmed, a Double is rounded to a
        // whole number so 12.6 gives "13" and 0.0 gives "0", and a Date is printed with this
        // pattern.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        if (StringUtils.isEmpty(val))
            return val;

        if (StringUtils.isEmpty(datatype))
            return val;

        if (datatype.equalsIgnoreCase(DATATYPE_STRING))
        {
            if (val.getClass().equals(String.class))
                return val.toString().trim();
            else if (val.getClass().equals(double.class))
                return String.valueOf((Long) val).trim();
            else if (val.getClass().equals(Double.class))
            {
                //防止出现 0.0E0 这样的科学计数法
                return String.valueOf(Math.round(Double.parseDouble(String.valueOf(val).trim())));
            }
            else if (val.getClass().equals(Date.class))
                return sdf.format(val);
            else
                return val.toString();
        }
        //N:数值
        else if (datatype.equalsIgnoreCase(DATATYPE_NUMBER))
        {
            // Only a digit string is converted: "0042" becomes 42.0, while "12.5" and "-3" fail
            // isNumeric and come back as the same strings.
            if (isNumeric(val.toString()))
                return Double.parseDouble((String) val);
            else
                return val;
        }
        //D:时间型
        else if (datatype.equalsIgnoreCase(DATATYPE_DATE))
        {

            // Formatting and reparsing a Date through the full pattern drops its milliseconds.
            if (val.getClass().equals(Date.class))
                return sdf.parseObject(sdf.format(val));
            else if (val.getClass().equals(String.class))
            {
                String val1 = (String) val;
                //如果是日期格式
                if (val1.indexOf('-') > -1)
                {
                    // The pattern is chosen by length: up to 10 characters uses the date alone, 11
                    // to 16 adds hours and minutes, and 18 or more adds seconds. Exactly 17 keeps
                    // the date-only pattern, and parseObject then reads just the leading date and
                    // ignores the rest.
                    sdf = new SimpleDateFormat("yyyy-MM-dd");
                    if (val1.length() > 10 && val1.length() < 17)
                        sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                    else if (val1.length() > 17)
                        sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                }
                else if (val1.indexOf('/') > -1)
                {
                    // Slash-separated values follow the same length rules; text with neither
                    // separator is returned as the original string.
                    sdf = new SimpleDateFormat("yyyy/MM/dd");
                    if (val1.length() > 10 && val1.length() < 17)
                        sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
                    else if (val1.length() > 17)
                        sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                }
                else
                    return val1;

                // A ParseException reaches the caller, and in execltoJSONArray it aborts the whole
                // import.
                return sdf.parseObject(val1);
            }
            else
                return val;
        }
        else
            return val;
    }

    //不带行回调的处理
    public static JSONArray execltoJSONArray(InputStream is, String filetype, String modid) throws Exception
    {
        // Passes a null callback, so no per-row hook runs.
        return execltoJSONArray(is, filetype, modid, null);
    }

    public static JSONArray execltoJSONArray(FileImportObject fio, String modid, ImpRowCallbackHandler irch) throws Exception
    {
        String filetype;
        // Only a name ending in .xlsx, in any case, selects XLSX; every other name, including one
        // with no extension, is opened as XLS.
        if (fio.getFilename().toLowerCase().endsWith(".xlsx"))
            filetype = XLSX;
        else
            filetype = XLS;

        return execltoJSONArray(fio.getStream(), filetype, modid, irch);
    }

    public static JSONArray execltoJSONArray(InputStream is, String filetype, String modid, ImpRowCallbackHandler irch) throws Exception
    {
        Map<String, String> config = getimpconfig(modid);
        return execltoJSONArray(is, filetype, config, irch);
    }

    /**
     * Reads only the first sheet, starting at row 1 because row 0 is the header. Names, data
     * types, defaults and check rules are comma-separated lists in config, indexed by absolute
     * column position, so the entry at index 2 belongs to column C whatever the row's first cell
     * is. A FormulaEvaluator supplies formula results instead of formula text. Reading stops at
     * the first row that isValidRow rejects or whose first defined cell gives no evaluated value;
     * rows before it are returned.
     */
    public static JSONArray execltoJSONArray(InputStream is, String filetype, Map<String, String> config, ImpRowCallbackHandler irch) throws Exception
    {
        JSONArray array = new JSONArray();
        Workbook workbook;
        if (filetype.equalsIgnoreCase(XLS))
        {
            //xls 使用 HSSFWorkbook 处理
            workbook = new HSSFWorkbook(is);
        }
        else
        {
            workbook = new XSSFWorkbook(is);
        }

        //sheetnum
        int numSheet = 0;

        //字段名,数据类型,默认值,check类型
        String[] fields = null;
        String[] datatype = null;
        String[] defvalue = null;
        String[] checktype = null;
        Sheet sheet = workbook.getSheetAt(numSheet);
        //如果有计算结果的,显示计算结果
        FormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();
        //配置可以分sheet配置,但是如何识别sheet对象呢?如果是单一配置,又如何应对多变的场景呢?
        Map<String, String> stconfig = getconfig(config, numSheet);
        // A missing or empty list leaves its array null, and columns then get index keys and no
        // type, default or check.
        if (!StringUtils.isEmpty(stconfig.get("fields")))
            fields = stconfig.get("fields").split(",");
        if (!StringUtils.isEmpty(stconfig.get("datatype")))
            datatype = stconfig.get("datatype").split(",");
        if (!StringUtils.isEmpty(stconfig.get("defvalue")))
            defvalue = stconfig.get("defvalue").split(",");
        if (!StringUtils.isEmpty(stconfig.get("checktype")))
            checktype = stconfig.get("checktype").split(",");

        //起始行，不带字段名, 0-基
        int minRowIx = 1;
        int maxRowIx = sheet.getLastRowNum();

        boolean endflag = false;
        //判定是否为空行,如果遇到空行,则不在接收了
        boolean emptyRow = false;
        // endflag is set from inside the cell loop and emptyRow from the isValidRow branch; either
        // one ends the row loop after the current row.
        for (int rowIx = minRowIx; rowIx <= maxRowIx && !endflag && !emptyRow; rowIx++)
        {
            Row row = sheet.getRow(rowIx);
            if (isValidRow(fields, workbook, row))
            {
                JSONObject json = new JSONObject();
                // The cell loop runs up to getLastCellNum inclusive, which is one past the last
                // cell, so that last index finds no cell, evaluates to null and is skipped.
                short minColIx = row.getFirstCellNum();
                short maxColIx = row.getLastCellNum();
                //错误信息
                JSONObject errjson = new JSONObject();
                for (short colIx = minColIx; colIx <= maxColIx; colIx++)
                {
                    Cell cell = row.getCell(colIx);
                    CellValue cellValue = evaluator.evaluate(cell);
                    //对于第一个字段不能为空的字段, 如果为空, 则表示就不在接收了,所以可以在导入模板中下方添加说明等信息
                    Object value = null;
                    // FormulaEvaluator.evaluate returns null for an absent or blank cell. When
                    // that happens at the first cell, the data is taken to have ended, so notes
                    // can sit below a template's rows. Elsewhere the cell is skipped and its key
                    // stays absent, so a default never applies to it.
                    if (cellValue == null)
                    {
                        if (colIx == minColIx)
                        {
                            endflag = true;
                            break;
                        }
                        continue;
                    }


                    String colkey = fields != null && fields.length > colIx ? fields[colIx] : String.valueOf(colIx);
                    //获得数据类型
                    String dtkey = datatype != null && datatype.length > colIx ? datatype[colIx] : null;
                    //获得默认值
                    String dvkey = defvalue != null && defvalue.length > colIx ? defvalue[colIx] : null;
                    //获得校验规则
                    String ctkey = checktype != null && checktype.length > colIx ? checktype[colIx] : null;

                    //获得字段值
                    value = getCellValue(cell, cellValue);
                    //如果没有读取到,或者为空,则调用默认值
                    if (StringUtils.isEmpty(value) && !StringUtils.isEmpty(dvkey))
                    {
                        // Reached for a value that evaluated to "", for example a cell holding
                        // only full-width spaces, which getCellValue trims to "".
                        value = dvkey;
                    }

                    //格式化数据或默认值赋值
                    value = formatval(value, dtkey);

                    if (!StringUtils.isEmpty(ctkey))
                    {
                        String msg = checkval(value, ctkey, false);
                        if (!StringUtils.isEmpty(msg))
                        {
                            errjson.put(colkey, msg);
                        }
                    }

                    // If two columns share a name, the later column's value replaces the earlier
                    // one.
                    json.put(colkey, value);

                    if (errjson.size() > 0)
                        json.put("errmsg", errjson);

                }

                // The callback runs before the end check, so it also receives the empty object of
                // the row that ended the data, which is then left out of the result.
                if (irch != null)
                {
                    irch.processRow(json);
                }

                //如果碰到了最后一行,则不再增加至结果集中
                if (!endflag)
                    array.add(json);
            }
            else
            {
                //如果遇到了空行, 终止循环
                emptyRow = true;
            }

        }
        return array;
    }


    //获得execl的config配置信息
    //calnotor.impconfig=Y 时从环境属性读取,否则读取 impconfig.ini
    public static Map<String, String> getimpconfig(String modid) throws IOException
    {
        // The Environment is taken from the Spring context on first use and kept in the static
        // field for later calls.
        if (env == null)
            env = SpringBeanFactory.getContext().getBean(Environment.class);
        // When calnotor.impconfig is Y, each of the four settings is read from a property named
        // after the module; modid cust gives calnotor.impconfig.cust.fields. A missing property is
        // stored as null, which execltoJSONArray treats as not configured.
        if ("Y".equalsIgnoreCase(env.getProperty("calnotor.impconfig")))
        {
            ServiceLogs.truedebuglog("execlConfig", "use property config", 0);
            String[] keys = {"fields", "datatype", "defvalue", "checktype"};
            Map<String, String> rtn = new HashMap<>();
            for (int i = 0; i <= 3; i++)
            {
                String key = "calnotor.impconfig." + modid + "." + keys[i];
                String value = env.getProperty(key);
                rtn.put(keys[i], value);
            }
            return rtn;
        }
        ServiceLogs.truedebuglog("execlConfig", "use file config:" + "impconfig.ini", 0);
        //第一次执行先加载这个文件
        if (!impconfig.isinit())
        {
            // Loaded only when the shared reader reports it is not yet initialised, so the file is
            // read once and the section named by modid is returned for each call.
            String filename = WebPathUtils.getWebRootClassPath() + "/impconfig.ini";
            impconfig.init(filename);
        }
        return impconfig.getsection(modid);
    }

    //列数与字段数一致或整行非空时返回 true,整行为空时返回 false
    private static boolean isValidRow(String[] fields, Workbook workbook, Row row)
    {
        // A row that was never written is treated as empty and ends the import.
        if (row == null)
            return false;
        FormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();
        int minColIx = row.getFirstCellNum();
        int maxColIx = row.getLastCellNum();
        // For example, cells in columns B to E give first 1 and last 5, so 4; a config with four
        // field names then accepts the row without inspecting it, even if every cell is blank.
        // Otherwise the row is accepted as soon as one cell has a non-empty value after evaluation
        // and trimming.
        int numfields = maxColIx - minColIx;
        if (fields != null && fields.length == numfields)
            return true;

        boolean isEmpty = true;
        //整行为空不接收
        for (int colIx = minColIx; colIx <= maxColIx; colIx++)
        {
            Cell cell = row.getCell(colIx);
            CellValue cellValue = evaluator.evaluate(cell);
            if (cellValue != null)
            {
                Object value = getCellValue(cell, cellValue);
                if (!StringUtils.isEmpty(value))
                {
                    isEmpty = false;
                    break;
                }
            }
        }


        if (!isEmpty)
            return true;
        else
            return false;
    }

    private static Object getCellValue(Cell cell, CellValue cellValue)
    {
        Object value = null;
        // Switches on the evaluated type, so a formula cell yields its result rather than its
        // formula.
        switch (cellValue.getCellTypeEnum())
        {
            case BOOLEAN:
                value = cellValue.getBooleanValue();
                break;

            case NUMERIC:
                // Date detection depends on the cell's number format: a date-formatted number is
                // returned as a Date read from the cell, and any other number as a Double.
                if (DateUtil.isCellDateFormatted(cell))
                {
                    value = cell.getDateCellValue();
                }
                else
                    value = cellValue.getNumberValue();
                break;
            case STRING:
                //去除前后空格
                String tmp = cellValue.getStringValue();
                //去除全角空格和不换行空格
                tmp = tmp.trim();
                tmp = tmp.replaceAll("\u3000|\u00A0", "");
                tmp = tmp.trim();
                value = tmp;
                break;
            default:
                // Any other evaluated type falls back to the value's string form.
                value = cellValue.getStringValue();
        }
        return value;
    }
}
