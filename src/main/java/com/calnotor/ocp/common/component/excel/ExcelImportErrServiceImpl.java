/*
 * Spring component registered as excelimperrsrv that stores lists of import error records through
 * the inherited batch insert.
 */
package com.calnotor.ocp.common.component.excel;

import com.calnotor.ocp.common.component.BasicComponentService;
import com.calnotor.omd.storage.FMybatisTemplate;

import java.util.List;

import org.springframework.stereotype.Component;

@Component("excelimperrsrv")
public class ExcelImportErrServiceImpl extends BasicComponentService<ImpErrMsgBean> {

  public ExcelImportErrServiceImpl() {
    super();
    // Selects the storage operation named GlobalStorageOperation when the bean is constructed,
    // before any insert can run.
    setStorageOperation_other("GlobalStorageOperation");
  }

  public void batchInsertImpErr(List<ImpErrMsgBean> list) throws Exception {
    // Writes through the FMybatisTemplate storage and passes 1000 as the last batchInsert
    // argument.
    batchInsert(getStorageOperations(FMybatisTemplate.class), ImpErrMsgBean.class, list, 1000);
  }
}
