package com.calnotor.ocp.common.component.excel;

import com.calnotor.ocp.common.component.MasterSlaveComponent;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.omd.storage.FStorageOperations;

import java.util.List;

import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * excel导入配置(moduleimpconfighead 及明细 moduleimpconfigdet)
 */
@Component("moduleimpconfigsrv")
public class ModuleImpConfigServiceImpl extends MasterSlaveComponent<ModuleImpConfigHeadBean> {

  public ModuleImpConfigServiceImpl() {
    super();
    setStorageOperation_other("GlobalStorageOperation");
  }

  /**
   * 模块的导入配置列表(不含明细), 按 eid 排序
   */
  public List<ModuleImpConfigHeadBean> getModuleImpConfigList(long ent_id, String billmoduleid) {
    Query query = new Query(Criteria.where("ent_id").is(ent_id).and("moduleid").is(billmoduleid));
    query.with(Sort.by(Sort.Direction.ASC, "eid"));
    return getStorageOperations().select(query, ModuleImpConfigHeadBean.class);
  }

  /**
   * 导入配置及其明细(按 isorder 排序)
   */
  public ModuleImpConfigHeadBean getModuleImpConfig(long ent_id, String eid) {
    return getModuleImpConfig(ent_id, eid, null);
  }

  /**
   * 导入配置及其明细; eid 为空时取模块 billmoduleid 的第一个配置
   */
  public ModuleImpConfigHeadBean getModuleImpConfig(long ent_id, String eid, String billmoduleid) {
    Criteria criteria = Criteria.where("ent_id").is(ent_id);
    if (!StringUtils.isEmpty(eid)) {
      criteria.and("eid").is(eid);
    }
    if (!StringUtils.isEmpty(billmoduleid)) {
      criteria.and("moduleid").is(billmoduleid);
    }
    Query query = new Query(criteria).with(Sort.by(Sort.Direction.ASC, "eid")).limit(1);
    FStorageOperations storage = getStorageOperations();
    ModuleImpConfigHeadBean config = storage.selectOne(query, ModuleImpConfigHeadBean.class);
    if (config == null) {
      throw new ServiceException("10003", "{0} {1} [{2}] does not exist", "moduleimpconfighead",
          StringUtils.isEmpty(eid) ? "moduleid" : "eid", StringUtils.isEmpty(eid) ? billmoduleid : eid);
    }
    Query detquery = new Query(Criteria.where("ent_id").is(ent_id).and("eid").is(config.getEid()));
    detquery.with(Sort.by(Sort.Direction.ASC, "isorder"));
    config.setModuleimpconfigdet(storage.select(detquery, ModuleImpConfigDetBean.class));
    return config;
  }
}
