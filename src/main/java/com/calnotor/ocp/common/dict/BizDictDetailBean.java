/*
 * Holds one business dictionary entry received from an interface: batch timestamp, owning entity,
 * dictionary type, code, name and value, plus a primary key. The constructor fills all of these
 * and generates the key, so callers never pass one.
 */
package com.calnotor.ocp.common.dict;

import com.calnotor.ocp.common.util.UniqueID;

import java.util.Date;

/**
 * <p>标题: 商业数据字典明细对象</p>
 * <p>描述: 商业数据专用，只负责接收接口信息</p>
 */
public class BizDictDetailBean {

    /**
     * Assigned in the constructor from UniqueID.getUniqueID(), so each new instance gets its own
     * key; setPhKey can still overwrite it afterwards.
     */
    Long              phKey; //主键
    Date              phTimestamp; //商业批次号
    Long              entId; //商业主体
    String            dtCode; //字典类型
    String            ddCode; //字典代码
    String            ddName; //字典名
    String            ddValue; //字典值
    /**
     * The constructor does not set this field, so it stays null until setDdOrder is called.
     */
    String            ddOrder; //字典顺序


    /**
     * Six fields come from the arguments, ddOrder is left null and phKey is generated.
     */
    public BizDictDetailBean(Date phTimestamp, Long entId, String dtCode, String ddCode, String ddName, String ddValue) {
        this.phTimestamp = phTimestamp;
        this.entId = entId;
        this.dtCode = dtCode;
        this.ddCode = ddCode;
        this.ddName = ddName;
        this.ddValue = ddValue;
        phKey = UniqueID.getUniqueID();
    }

    public Long getPhKey () {
        return phKey;
    }

    public void setPhKey (Long phKey) {
        this.phKey = phKey;
    }

    public Date getPhTimestamp () {
        return phTimestamp;
    }

    public void setPhTimestamp (Date phTimestamp) {
        this.phTimestamp = phTimestamp;
    }

    public Long getEntId () {
        return entId;
    }

    public void setEntId (Long entId) {
        this.entId = entId;
    }

    public String getDtCode () {
        return dtCode;
    }

    public void setDtCode (String dtCode) {
        this.dtCode = dtCode;
    }

    public String getDdCode () {
        return ddCode;
    }

    public void setDdCode (String ddCode) {
        this.ddCode = ddCode;
    }

    public String getDdName () {
        return ddName;
    }

    public void setDdName (String ddName) {
        this.ddName = ddName;
    }

    public String getDdValue () {
        return ddValue;
    }

    public void setDdValue (String ddValue) {
        this.ddValue = ddValue;
    }

    public String getDdOrder () {
        return ddOrder;
    }

    public void setDdOrder (String ddOrder) {
        this.ddOrder = ddOrder;
    }
}
