/*
 * Entry point for dictionary lookups. It picks a DictService per entity from the MDM_DICT_SRV
 * setting: "default" selects a lazily created MdmDictServiceImpl, and any other value is looked up
 * as a Spring bean of that name. getDictName and getLevelCodeName return empty results for blank
 * codes and otherwise delegate to the chosen service. setLevelCodeName takes the map from
 * getLevelCodeName and writes matching entries into same-named fields of any bean by reflection,
 * caching class descriptors by class name.
 */
package com.calnotor.ocp.common.dict;

import cn.hutool.core.bean.BeanDesc;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.StrUtil;

import com.calnotor.ocp.common.rest.ServiceLogs;
import com.calnotor.ocp.common.sysparam.PropertiesCommon;
import com.calnotor.ocp.common.util.SpringBeanFactory;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 数据字典控制类，根据配置调用默认实现类，自定义实现类
 */
public class DictUtils {

    public static Map<String, String> dictKeyMap = new HashMap<String, String>();
    /**
     * One instance is shared by every entity whose setting is "default". initDefaultSrv creates it
     * on first use.
     */
    static                                       MdmDictServiceImpl defaultSrv;

    private static void initDefaultSrv() {
        if (defaultSrv == null) defaultSrv = new MdmDictServiceImpl();
    }

    /**
     * The match on "default" ignores case. Any other value, including a misspelled one, goes to
     * the bean lookup as it is and does not fall back to the default service.
     */
    public static DictService getSrv (long entId) {

        String srvName = PropertiesCommon.CONFIG.MDM_DICT_SRV.getVal(entId);

        if ("default".equalsIgnoreCase(srvName)) {
            if (defaultSrv == null) initDefaultSrv();
            return defaultSrv;
        } else {
            return SpringBeanFactory.getBean(srvName, DictService.class);
        }
    }

    // 获取dictCode对应的名称，编码为空时返回空串
    public static String getDictName(long entId, String dictType, String jygs, String dictCode) {

        // Blank covers null, empty and whitespace-only codes, and no service is resolved for them.
        if (StrUtil.isBlank(dictCode)) return "";
        DictService dictservice = getSrv(entId);
        return dictservice.getDictName(entId, dictType, jygs, dictCode);
    }

    /**
     * 获取层级字典的 所有名称：code和名称
     */
    public static Map<String, Object> getLevelCodeName(long entId, String jygs, String inDictCode, String inDictType) {
        if (StrUtil.isBlank(inDictCode)) return MapUtil.empty();

        // Only types whose lowercase form is contained in the entity's MDM_HAS_LEVEL value are
        // treated as levelled. A null inDictType throws NullPointerException here.
        if (!PropertiesCommon.CONFIG.MDM_HAS_LEVEL.getVal(entId).contains(inDictType.toLowerCase())) return MapUtil.empty();

        DictService dictservice = getSrv(entId);
        return dictservice.getLevelCodeName(entId, jygs, inDictCode, inDictType);
    }

    private static Map<String, BeanDesc> fieldCache = new ConcurrentHashMap<>();

    /**
     * Keyed by class name, so later calls for the same class reuse the stored descriptor instead
     * of rebuilding it.
     */
    private static BeanDesc getBeanDesc(Class<?> clazz) {
        BeanDesc beanDesc = fieldCache.get(clazz.getName());
        if (beanDesc == null) {
            beanDesc = new BeanDesc(clazz);
            fieldCache.put(clazz.getName(), beanDesc);
        }
        return beanDesc;
    }

    /**
     * The argument order differs from getLevelCodeName: the type comes before the code here.
     * Nothing is written when the lookup returns an empty map, for example for a blank code or a
     * type that is not levelled.
     */
    public static void setLevelCodeName(long entId, String jygs, String inDictType, String inDictCode, Object bean) {
        Map<String, Object> dict = getLevelCodeName(entId, jygs, inDictCode, inDictType);
        if (dict.isEmpty()) return;

        BeanDesc beanDesc = getBeanDesc(bean.getClass());
        if (beanDesc == null) {
            ServiceLogs.debuglog("setLevelCodeName", "{0} 获取类信息失败", 0L, bean.getClass().getName());
            return;
        }

        for (String key : dict.keySet()) {
            try {
                // Keys are trimmed and lowercased before matching, so target fields must be
                // declared in lowercase. For example, the key " JD_L1_CODE" with type "jd" looks
                // up the field jd_l1_code.
                String field = key.trim().toLowerCase();
                // 只处理以字典类型开头的列，如 jd-l1_code、jd-l2_code
                if (field.startsWith(inDictType.toLowerCase())) {
                    // Keys with no matching field on the bean are skipped silently. setAccessible
                    // lets private fields be written.
                    Field f = beanDesc.getField(field);
                    if (f != null) {
                        f.setAccessible(true);
                        f.set(bean, dict.get(key));
                    }
                }
            } catch (Exception e) {
                // A failure on one key, such as a type mismatch when setting the value, is logged
                // and the loop goes on to the remaining keys.
                ServiceLogs.errLog("setLevelMap.error", e, "type[{0}],code[{1}]", inDictType, inDictCode);
            }
        }

    }
}
