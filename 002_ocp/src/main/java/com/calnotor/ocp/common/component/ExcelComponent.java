/*
 * Loads per-enterprise export settings and writes a workbook file in XLS or XLSX format.
 * createExcel names the file from the "ename" field of the first data row, so an empty list throws
 * before anything is written. It then makes sure the target directory exists and loads the
 * settings through getExcelConfigByEid. Finally it hands off to one of the two writers, which each
 * build the path as filePath + fileName + extension and return it.
 */
package com.calnotor.ocp.common.component;

import com.calnotor.omd.storage.FMybatisTemplate;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

/**
 * 生成excel表格
 */
public class ExcelComponent extends BasicComponent{

    private static final String STATIC_XLS = "XLS";
    /**
     * Matched without regard to case, so "xlsx" and "Xlsx" both select the streaming writer.
     */
    private static final String STATIC_XLSX = "XLSX";
    private static final String STATIC_LEFT = "left";
    private static final String STATIC_CENTER = "center";
    private static final String STATIC_RIGHT = "right";

    /**
     * 根据标识获得excel的配置信息
     * @param ent_id 企业ID
     * @param eid  标识
     * @return 配置信息
     */
    public List<Map<String, Object>> getExcelConfigByEid(long ent_id, String eid){

        FMybatisTemplate storage = null;
        storage = this.getStorageOperations("GlobalStorageOperation", FMybatisTemplate.class);
        // Both conditions must hold, so rows from other enterprises or with another eid are
        // excluded.
        Criteria criteria = Criteria.where("ent_id").is(ent_id).and("eid").is(eid);
        Query query = new Query(criteria);
        // Settings come back in ascending isorder.
        query.with(new Sort(new Sort.Order(Sort.Direction.ASC, "isorder")));
        String dataimportconfig = "dataimportconfig";
        List<Map<String, Object>> list = storage.select(query, dataimportconfig);
        return list;

    }

    /**
     *  生成excel方法
     * @param list 待生成的数据结果
     * @param ent_id 企业id
     * @param eid 标识
     * @param  exceltype excel类型：xls、xlsx
     * @return 生成文件存放路径
     * @throws Exception 抛异常
     */
    public String createExcel(List<Map<String, Object>> list, long ent_id, String eid, String exceltype) throws Exception{
        //1.获取excel的存放名称
        String fileName = list.get(0).get("ename").toString();
        String tempExcelFile = "";
        //存放路径
        String filePath = "";
        // mkdirs also creates missing parent directories; the exists check skips it when the
        // directory is already there.
        File dir = new File(filePath);
        if(!dir.exists()) {
            dir.mkdirs();
        }
        //2.根据企业id和标识查询excel的配置信息
        List<Map<String, Object>> config = getExcelConfigByEid(ent_id, eid);

        // Calling equalsIgnoreCase on the constant means a null exceltype returns false and falls
        // through to XLS instead of throwing.
        if(STATIC_XLSX.equalsIgnoreCase(exceltype)) {
            tempExcelFile = createExcelXlsx(config, list, filePath , fileName);
        }else {
            tempExcelFile = createExcelXls(config, list, filePath , fileName);
        }

        return tempExcelFile;
    }

    /**
     * For fileName "report" and filePath "", the returned path is "report.xlsx".
     */
    public String createExcelXlsx(List<Map<String, Object>> config, List<Map<String, Object>> list, String filePath, String fileName) throws Exception {
        //创建工作簿
        int rowMemory = 1024;
        // The streaming workbook keeps at most 1024 rows in memory and moves older rows to
        // temporary files.
        SXSSFWorkbook xlsx = new SXSSFWorkbook(rowMemory);
        String tempExcelFile  = filePath + fileName + ".xlsx";
        FileOutputStream  fos = new FileOutputStream(tempExcelFile);
        try {
            xlsx.write(fos);
            fos.flush();
            fos.close();
        }finally {
            fos.flush();
            fos.close();
        }

        return tempExcelFile;
    }

    /**
     * HSSF keeps the whole binary .xls workbook in memory until it is written.
     */
    public String createExcelXls(List<Map<String, Object>> config, List<Map<String, Object>> list, String filePath, String fileName) throws Exception {
        //创建工作簿
        HSSFWorkbook xls = new HSSFWorkbook();
        String tempExcelFile  = filePath + fileName + ".xls";
        FileOutputStream  fos = new FileOutputStream(tempExcelFile);
        try {
            xls.write(fos);
            fos.flush();
            fos.close();
        }finally {
            fos.flush();
            fos.close();
        }
        return tempExcelFile;
    }

}
