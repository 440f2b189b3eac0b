/*
 * Routes insert, update and delete events to per-table trigger beans, running them before or after
 * the operation. When Spring hands over the application context, every bean of each of the six
 * trigger interfaces is collected into its own map, keyed by the table name the bean reports. Each
 * dispatch method strips the schema prefix from the given table name, looks up the trigger and
 * runs it only when the configured mallpub data source type is mysql. The maps are filled once at
 * startup and only read afterwards.
 */
package com.calnotor.ocp.common.trigger;

import com.calnotor.ocp.common.entity.AbstractEntityBean;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * 触发器工厂
 */
@Component
public class TbTriggerFactory implements ApplicationContextAware {


    /**
     * One map per trigger kind, keyed by getTbname(); at most one trigger per table per kind,
     * because duplicates abort startup.
     */
    private Map<String, TbInserAfterTrigger> inserAfterTriggerMap = new ConcurrentHashMap<>();
    private Map<String, TbInserBeforeTrigger> inserBeforeTriggerMap = new ConcurrentHashMap<>();
    private Map<String, TbDeleteAfterTrigger> deleteAfterTriggerMap = new ConcurrentHashMap<>();
    private Map<String, TbDeleteBeforeTrigger> deleteBeforeTriggerMap = new ConcurrentHashMap<>();
    private Map<String, TbUpdateAfterTrigger> updateAfterTriggerMap = new ConcurrentHashMap<>();
    private Map<String, TbUpdateBeforeTrigger> updateBeforeTriggerMap = new ConcurrentHashMap<>();
    /**
     * Injected by field; getDbtype reads it on every dispatch, so the property is looked up per
     * call rather than cached.
     */
    @Autowired
    Environment env;

    /**
     * Defaults to an empty string, which never equals "mysql", so triggers stay disabled when the
     * property is absent.
     */
    private String getDbtype(){
        return env.getProperty("calnotor.dataSource.mallpub.dbtype", "");
    }

    /**
     * tableName must be non-null. replaceAll takes a regex and removes every match, so
     * "dbusrpub.t_order" is looked up as "t_order" and a bare "t_order" is looked up unchanged.
     */
    public void inserBefore(String tableName, AbstractEntityBean o) {
        TbInserBeforeTrigger trigger = inserBeforeTriggerMap.get(tableName.replaceAll("dbusrpub.", ""));
        if (trigger == null)
            return;
        // The lookup comes first, so tables without a trigger return without reading the property.
        // On a non-mysql type the trigger is skipped silently and no error is raised.
        if (!"mysql".equalsIgnoreCase(getDbtype()))
            return;
        trigger.beforeInsert(o);
    }

    /**
     * Same lookup-then-type-check order as inserBefore; whether this runs after the row is stored
     * depends on the caller.
     */
    public void inserAfter(String tableName, AbstractEntityBean o) {
        TbInserAfterTrigger trigger = inserAfterTriggerMap.get(tableName.replaceAll("dbusrpub.", ""));
        if (trigger == null)
            return;
        if (!"mysql".equalsIgnoreCase(getDbtype()))
            return;
        trigger.afterInsert(o);
    }

    /**
     * Both the old and the new row reach the trigger unchanged, so the trigger itself can compare
     * them.
     */
    public void updateBefore(String tableName, AbstractEntityBean oldRow, AbstractEntityBean newRow) {
        TbUpdateBeforeTrigger trigger = updateBeforeTriggerMap.get(tableName.replaceAll("dbusrpub.", ""));
        if (trigger == null)
            return;
        if (!"mysql".equalsIgnoreCase(getDbtype()))
            return;
        trigger.updateBeforetrigger(oldRow, newRow);
    }

    /**
     * Same flow as updateBefore, routed to the after-update map.
     */
    public void updateAfter(String tableName, AbstractEntityBean oldRow, AbstractEntityBean newRow) {
        TbUpdateAfterTrigger trigger = updateAfterTriggerMap.get(tableName.replaceAll("dbusrpub.", ""));
        if (trigger == null)
            return;
        if (!"mysql".equalsIgnoreCase(getDbtype()))
            return;
        trigger.aftertUpdate(oldRow, newRow);
    }

    /**
     * Receives only the entity being deleted; prefix stripping and the mysql check match the
     * insert methods.
     */
    public void deleteBefore(String tableName, AbstractEntityBean o) {
        TbDeleteBeforeTrigger trigger = deleteBeforeTriggerMap.get(tableName.replaceAll("dbusrpub.", ""));
        if (trigger == null)
            return;
        if (!"mysql".equalsIgnoreCase(getDbtype()))
            return;
        trigger.beforeDelete(o);
    }

    /**
     * Mirrors deleteBefore using the after-delete map.
     */
    public void deleteAfter(String tableName, AbstractEntityBean o) {
        TbDeleteAfterTrigger trigger = deleteAfterTriggerMap.get(tableName.replaceAll("dbusrpub.", ""));
        if (trigger == null)
            return;
        if (!"mysql".equalsIgnoreCase(getDbtype()))
            return;
        trigger.afterDelete(o);
    }



    /**
     * Called by Spring during bean initialization; any RuntimeException thrown here fails context
     * startup, so a misconfigured trigger prevents the application from starting.
     */
    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        // 初始化插入后集合
        Map<String, TbInserAfterTrigger> beansOfType = applicationContext.getBeansOfType(TbInserAfterTrigger.class);
        beansOfType.values().forEach(trigger -> {
            // Only insert-after triggers are checked for a null or empty table name here.
            if (StringUtils.isEmpty(trigger.getTbname())) {
                throw new RuntimeException("触发器注入发现实现类[" + trigger.getClass().getName() + "]的表名称为空");
            }
            // StringUtils.isEmpty on an object is true only for null or "", so any registered
            // trigger counts as present and a second bean with the same table name throws.
            if (!StringUtils.isEmpty(inserAfterTriggerMap.get(trigger.getTbname()))) {
                throw new RuntimeException("触发器注入发现多个相同的表名称[" + trigger.getTbname() + "]的接口实现类");
            }
            inserAfterTriggerMap.put(trigger.getTbname(), trigger);
        });

        // 初始化插入前集合
        Map<String, TbInserBeforeTrigger> beansOfType2 = applicationContext.getBeansOfType(TbInserBeforeTrigger.class);
        beansOfType2.values().forEach(trigger -> {
            // Same duplicate rule for insert-before triggers; the remaining four loops repeat it
            // for their own maps.
            if (!StringUtils.isEmpty(inserBeforeTriggerMap.get(trigger.getTbname()))) {
                throw new RuntimeException("触发器注入发现多个相同的表名称[" + trigger.getTbname() + "]的接口实现类");
            }
            inserBeforeTriggerMap.put(trigger.getTbname(), trigger);
        });

        // 初始化删除后集合
        Map<String, TbDeleteAfterTrigger> beansOfType3 = applicationContext.getBeansOfType(TbDeleteAfterTrigger.class);
        beansOfType3.values().forEach(trigger -> {
            if (!StringUtils.isEmpty(deleteAfterTriggerMap.get(trigger.getTbname()))) {
                throw new RuntimeException("触发器注入发现多个相同的表名称[" + trigger.getTbname() + "]的接口实现类");
            }
            deleteAfterTriggerMap.put(trigger.getTbname(), trigger);
        });

        // 初始化删除前集合
        Map<String, TbDeleteBeforeTrigger> beansOfType4 = applicationContext.getBeansOfType(TbDeleteBeforeTrigger.class);
        beansOfType4.values().forEach(trigger -> {
            if (!StringUtils.isEmpty(deleteBeforeTriggerMap.get(trigger.getTbname()))) {
                throw new RuntimeException("触发器注入发现多个相同的表名称[" + trigger.getTbname() + "]的接口实现类");
            }
            deleteBeforeTriggerMap.put(trigger.getTbname(), trigger);
        });

        // 初始化更新后触发器集合
        Map<String, TbUpdateAfterTrigger> beansOfType5 = applicationContext.getBeansOfType(TbUpdateAfterTrigger.class);
        beansOfType5.values().forEach(trigger -> {
            if (!StringUtils.isEmpty(updateAfterTriggerMap.get(trigger.getTbname()))) {
                throw new RuntimeException("触发器注入发现多个相同的表名称[" + trigger.getTbname() + "]的接口实现类");
            }
            updateAfterTriggerMap.put(trigger.getTbname(), trigger);
        });

        // 初始化更新前触发器集合
        Map<String, TbUpdateBeforeTrigger> beansOfType6 = applicationContext.getBeansOfType(TbUpdateBeforeTrigger.class);
        beansOfType6.values().forEach(trigger -> {
            if (!StringUtils.isEmpty(updateBeforeTriggerMap.get(trigger.getTbname()))) {
                throw new RuntimeException("触发器注入发现多个相同的表名称[" + trigger.getTbname() + "]的接口实现类");
            }
            updateBeforeTriggerMap.put(trigger.getTbname(), trigger);
        });
    }
}
