package com.calnotor.ocp.common.dict;

import com.calnotor.ocp.common.util.SpringBeanFactory;

import java.util.Map;

/**
 * 默认的字典服务(calnotor.mdm.dict.srv=default): 按层级主数据(mdm_level, MdmServiceV2)取名称和各级编码名称
 */
public class MdmDictServiceImpl implements DictService {

    private static final String MDM_SRV = "mdmServiceDBImplV2";

    private MdmServiceV2 getMdmSrv() {
        if (SpringBeanFactory.getContext() != null && SpringBeanFactory.containsBean(MDM_SRV)) {
            return SpringBeanFactory.getBean(MDM_SRV, MdmServiceV2.class);
        }
        return new MdmServiceDBImplV2();
    }

    /**
     * 字典编码的名称,找不到时返回空串
     */
    @Override
    public String getDictName(long entId, String dictType, String jygs, String dictCode) {
        MdmServiceV2 srv = getMdmSrv();
        Map<String, Object> row = srv.getMdmRowData(entId, dictType, jygs, dictCode);
        if (row == null || row.isEmpty()) {
            return "";
        }
        String name = srv.getMdmName(row, dictType);
        return name == null ? "" : name;
    }

    /**
     * 字典编码的各级编码和名称(列名 类型_lN_code / 类型_lN_name)
     */
    @Override
    public Map<String, Object> getLevelCodeName(long entId, String jygs, String dictCode, String dictType) {
        return getMdmSrv().getMdmRowData(entId, dictType, jygs, dictCode);
    }
}
