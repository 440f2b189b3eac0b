package com.calnotor.ocp.common.util;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * 批量插入的列定义: 列名、列类型(小写类名)、对应的bean字段
 */
public class BeanField {

    private String colName;
    private String colType;
    private Field  field;

    public String getColName() {
        return colName;
    }

    public void setColName(String colName) {
        this.colName = colName;
    }

    public String getColType() {
        return colType;
    }

    public void setColType(String colType) {
        this.colType = colType;
    }

    public Field getField() {
        return field;
    }

    public void setField(Field field) {
        this.field = field;
    }

    /**
     * 取一行的列值: Map按列名取,bean按字段取
     */
    public Object getColValue(Object row) throws IllegalAccessException {
        if (row instanceof Map) {
            return ((Map<?, ?>) row).get(colName);
        }
        return field == null ? null : field.get(row);
    }
}
