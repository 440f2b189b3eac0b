/*
 * Produces a readable, numbered list of the values that differ between two objects, driven by
 * per-enterprise rows from the "changedataconfig" store. The public lookups query active rows
 * (status "Y") for an ent_id through the component's storage operations, and
 * getChangeDataConfigByKey picks one of them by key type. The two contrast methods fetch one
 * config row, take from it the include list (ckeys), the exclude list (ekeys) and a length cap
 * (maxlength), then compare the objects entry by entry. One compares declared fields of entity
 * beans by reflection, the other compares the entries of maps.
 */
package com.calnotor.ocp.common.changedata;

import com.calnotor.ocp.common.component.BasicComponent;
import com.calnotor.ocp.common.entity.AbstractEntityBean;
import com.calnotor.ocp.common.util.MapUtils;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.ocp.common.util.Utils;
import com.calnotor.omd.storage.FMybatisTemplate;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component(value = "ocp.common.changedata")
public class ChangeDataServiceImpl extends BasicComponent implements ChangeDataService {

    /**
     * Returns the Spring bean registered under "ocp.common.changedata", the same name this class
     * is registered under by its annotation.
     */
    public static ChangeDataServiceImpl createChangeDataServiceObject() {
        ChangeDataServiceImpl changedata = null;
        String objname = "ocp.common.changedata";
        if (SpringBeanFactory.containsBean(objname)) {
            changedata = SpringBeanFactory.getBean(objname, ChangeDataServiceImpl.class);
        } else {
            changedata = SpringBeanFactory.getBean(objname, ChangeDataServiceImpl.class);
        }

        return changedata;
    }

    /**
     * 获取系统自定义配置
     */
    @Override
    public List<Map<String, Object>> getChangeDataConfig(final long ent_id) {
        // Rows are sorted by ph_key, and any storage exception yields null rather than an empty
        // list, so callers must check for null.
        FMybatisTemplate storage = null;
        Criteria criteria = Criteria.where("ent_id").is(ent_id).and("status").is("Y");
        Query query = new Query(criteria);
        query.with(Sort.by("ph_key"));
        try {
            storage = (FMybatisTemplate) this.getStorageOperations();
            return storage.select(query, "changedataconfig");
        } catch (Exception e) {
            return null;
        }

    }
    /**
     * 获取单个配置
     */
    @Override
    public Map<String, Object> getChangeDataConfigByName(final long ent_id, String objectname) {
        FMybatisTemplate storage = null;
        Criteria criteria = Criteria.where("ent_id").is(ent_id)
                .and("objectname").is(objectname)
                .and("status").is("Y");
        Query query = new Query(criteria);
        query.with(Sort.by("ph_key"));//按ph_key排序
        // If several active rows share the objectname, sorting plus the limit makes the one with
        // the lowest ph_key win.
        query.limit(1);//只取1条
        try {
            storage = (FMybatisTemplate) this.getStorageOperations();
            return storage.selectOne(query, "changedataconfig");
        } catch (Exception e) {
            return null;
        }

    }

    /**
     * 获取单个配置
     */
    @Override
    public Map<String, Object> getChangeDataConfigById(final long ent_id,String id) {
        FMybatisTemplate storage = null;
        Criteria criteria = Criteria.where("ent_id").is(ent_id)
                .and("cid").is(id)
                .and("status").is("Y");
        Query query = new Query(criteria);
        query.with(Sort.by("ph_key"));//按ph_key排序
        // As with the name lookup, duplicate cids resolve to the lowest ph_key, and a failed query
        // returns null.
        query.limit(1);//只取1条
        try {
            storage = (FMybatisTemplate) this.getStorageOperations();
            return storage.selectOne(query, "changedataconfig");
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * 获取单个配置
     */
    private Map<String, Object> getChangeDataConfigByKey(final long ent_id,String key,String keyValue) {
        Map<String, Object> changedataconfig = null;
        // Only the key types "id" and "objectname" are recognised; any other key, including null,
        // returns null.
        if (Utils.nvl(key, "").equals("id")) {
            changedataconfig=getChangeDataConfigById(ent_id, keyValue);
        }else if (Utils.nvl(key, "").equals("objectname")) {
            changedataconfig=getChangeDataConfigByName(ent_id, keyValue);
        }
        return changedataconfig;


    }


    @Override
    public String contrastBeanObj(AbstractEntityBean pojo1, AbstractEntityBean pojo2,final long ent_id,String key,String keyValue) {
        StringBuilder str = new StringBuilder();
        int maxlength = 0;
        try {
            // Fields come from pojo2's class, and only fields declared directly on it, not
            // inherited ones, are compared. pojo1 must be an instance of that class or field.get
            // throws, ending the loop.
            Class clazz = pojo2.getClass();
            Field[] fields = clazz.getDeclaredFields();
            // Numbers only the fields that actually differ, so two differences give entries "1. "
            // and "2. ".
            int i = 1;
            Map<String, Object> changedataconfig = getChangeDataConfigByKey(ent_id, key, keyValue);
            String ckeys = MapUtils.getString(changedataconfig, "ckeys", "", false);
            String ekeys = MapUtils.getString(changedataconfig, "ekeys", "", false);
            maxlength=MapUtils.getInteger(changedataconfig, "maxlength", 0);
            for (Field field : fields) {
                // 过滤字段
                if (!"serialVersionUID".equals(field.getName())) {
                    // 仅包含字段
                    if (!StringUtils.isEmpty(ckeys)) {
                        // Wrapping both the list and the name in commas makes this a whole-name
                        // match. With ckeys "id,name", ",id,name," contains ",name," but not
                        // ",nam,". Spaces count, so "id, name" does not match name.
                        if (!(",".concat(ckeys).concat(",").indexOf(",".concat(field.getName()).concat(",")) >= 0)) {
                            continue;
                        }
                    // 排除字段（仅在未配置包含字段时生效）
                    } else if (!StringUtils.isEmpty(ekeys)) {
                        if (",".concat(ekeys).concat(",").indexOf(",".concat(field.getName()).concat(",")) >= 0) {
                            continue;
                        }
                    }
                    // Lets private fields be read without getters.
                    field.setAccessible(true);// 字段可以没有get方法
                    Object o1 = field.get(pojo1);
                    Object o2 = field.get(pojo2);
                    // Fields that are null on both objects are skipped. Otherwise the Utils.nvl
                    // results are compared with equals, and each entry lists pojo1's value first,
                    // then pojo2's.
                    if (!(null == o1 && null == o2)) {
                        if (!Utils.nvl(o1, "").equals(Utils.nvl(o2, ""))) {
                            str.append(i + ". " + field.getName() + ",\u539f\u503c:{" + Utils.nvl(o1, "") + "}, \u65b0\u503c:{" + Utils.nvl(o2, "") + "};  ");
                            i++;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // On any failure the entries built so far are still returned.
            e.printStackTrace();
        }
        // A maxlength of 0 means no limit. Otherwise the text is cut to at most maxlength
        // characters: with a cap of 10, 25 characters become the first 10, and a 6-character
        // string stays whole.
        return  maxlength==0?str.toString():str.toString().substring(0, Math.min(maxlength, str.toString().length()));
    }

    @Override
    public String contrastMapObj(Map pojo1, Map pojo2,long ent_id, String key, String keyValue) {
        StringBuilder str = new StringBuilder();
        int maxlength = 0;
        try {
            int i = 1;
            Map<String, Object> changedataconfig = getChangeDataConfigByKey(ent_id, key, keyValue);
            // Unlike the bean variant, a missing config ends the comparison early with an empty
            // string.
            if (changedataconfig==null){
                return "";
            }
            String ckeys = MapUtils.getString(changedataconfig, "ckeys", "", false);
            String ekeys = MapUtils.getString(changedataconfig, "ekeys", "", false);
            maxlength = MapUtils.getInteger(changedataconfig, "maxlength", 0);
            // Only pojo2's keys are walked, so an entry present only in pojo1 is never reported. A
            // non-String key fails the cast and ends the loop through the catch.
            for (Object fieldobj: pojo2.keySet()) {
                String field = (String)fieldobj;
                // 过滤字段
                if (!"serialVersionUID".equals(field)) {
                    // 仅包含字段
                    if (!StringUtils.isEmpty(ckeys)) {
                        if (!(",".concat(ckeys).concat(",").indexOf(",".concat(field).concat(",")) >= 0)) {
                            continue;
                        }
                    // 排除字段（仅在未配置包含字段时生效）
                    } else if (!StringUtils.isEmpty(ekeys)) {
                        if (",".concat(ekeys).concat(",").indexOf(",".concat(field).concat(",")) >= 0) {
                            continue;
                        }
                    }
                    String s1=Utils.nvl(pojo1.get(field), "");
                    String s2=Utils.nvl(pojo2.get(field), "");
                    // Entries that are empty in both maps after Utils.nvl are skipped.
                    if (!(s1.equals("") && s2.equals(""))) {
                        if (!s1.equals(s2)) {
                            str.append(i + ". " + field+ ",\u539f\u503c:{" +s1 + "}, \u65b0\u503c:{" +s2+ "};  ");
                            i++;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The same truncation rule as the bean variant applies, and it also applies to partial
        // output left by an exception.
        return maxlength == 0 ? str.toString() : str.toString().substring(0, Math.min(maxlength, str.toString().length()));
    }
}
