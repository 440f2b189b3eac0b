/*
 * Spring bean named mdmServiceDBImplV2 that serves dictionary rows from the levelled table through
 * MultilevelMdmRepo. getMdmRowData turns the matching row into a property map. It also stores the
 * row object under beanCol so getMdmName can recover it, and adds type-prefixed copies of each
 * level's code and name. The other methods return fixed values: every type is accepted, and no
 * name column, parent column or level count is given.
 */
package com.calnotor.ocp.common.dict;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.map.MapUtil;

import com.calnotor.ocp.common.sysparam.PropertiesCommon;

import java.util.Map;

import org.springframework.stereotype.Component;

@Component("mdmServiceDBImplV2")
public class MdmServiceDBImplV2 implements MdmServiceV2 {

    @Override
    public Map<String, Object> getMdmRowData(long entId, String dictType, String jygs, String dictCode) {
        MultilevelTableBean bean = MultilevelMdmRepo.getInstance().get(entId, dictType, jygs, dictCode);
        if (bean == null) {
            return MapUtil.empty();
        }

        return toMap(bean);
    }

    private Map<String, Object> toMap(MultilevelTableBean bean) {
        // With underline conversion on, camel-case properties such as oriCode become ori_code.
        // Null properties are kept as keys.
        Map<String, Object> rtn = BeanUtil.beanToMap(bean, true, false);
        rtn.put(beanCol, bean);

        /**
         *  除 l0_code 等原列外，再按 type_l0_code、type_l0_name 的列名各放一份
         */
        int maxLevel = 5;

        // With maxLevel 5 the loop covers l0 to l4, so l5 gets no prefixed copy. For builder type
        // "area" and i = 1, the copies are named area_l1_code and area_l1_name.
        String type = bean.getBuilder_type();

        // 未开启层级数据时，带 '-' 的编码只取第二段
        for (int i = 0; i < maxLevel; i++) {
            String codeCol = "l" + i + "_code";
            String nameCol = "l" + i + "_name";
            String newCodeCol = type + "_l" + i + "_code";
            String newNameCol = type + "_l" + i + "_name";

            Object val = rtn.get(codeCol);
            // The setting is read per entity on every iteration. When it is N, "a-b" becomes "b"
            // and "a-b-c" also becomes "b", because only the second segment is kept. "-x" gives
            // "x".
            if (val != null && PropertiesCommon.CONFIG.MDM_SET_LEVEL_DATA.getVal(bean.getEnt_id()).equalsIgnoreCase("N")) {
                String valStr = String.valueOf(val);
                if (valStr.contains("-")) {
                    val = valStr.split("-")[1];
                } else {
                    val = valStr;
                }
            }

            rtn.put(newCodeCol, val);

            // Names are copied unchanged whatever the setting.
            rtn.put(newNameCol, rtn.get(nameCol));
        }
        return rtn;
    }

    @Override
    public boolean hasType(String dictType) {
        return true;
    }

    @Override
    public String getMdmName(Map<String, Object> dict, String dictType) {
        MultilevelTableBean bean = getBean(dict);
        if (bean == null) {
            return "";
        }
        return bean.getName();
    }

    @Override
    public String getMdmNameCol(String dictType) {
        return null;
    }

    @Override
    public String getMdmPcodeCol(String dictType) {
        return null;
    }

    @Override
    public int getMaxLevel(String dictType) {
        return 0;
    }
}
