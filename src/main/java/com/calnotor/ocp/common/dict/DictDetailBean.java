/*
 * Maps one dictionary detail record to the MongoDB collection "dictdetail" through Spring Data's
 * @Document, on top of whatever AbstractEntityBean supplies. Each getter and setter pairs with one
 * field and does no conversion or checking. The only validation rule is the constraint annotation
 * on the key.
 */
package com.calnotor.ocp.common.dict;

import com.calnotor.ocp.common.entity.AbstractEntityBean;

import jakarta.validation.constraints.Min;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * 标题: 商业数据字典明细对象
 * 描述: 商业数据专用，只负责接收接口信息
 */
@Document(collection = "dictdetail")
public class DictDetailBean extends AbstractEntityBean {

    /**
     * When Bean Validation runs, ph_key must be at least 1. A primitive long defaults to 0, so a
     * bean whose key was never set fails this check.
     */
    @Min(1)
    long   ph_key;
    /**
     * Spring Data's default mapping uses field names as the stored document keys, so renaming any
     * of these fields changes the key read from and written to the collection.
     */
    String dtcode;
    String ddcode;
    String ddname;
    String ddename;

    String ddvalue;

    String ddflag;

    String ddpcode;

    String ddislast;

    /**
     * This is a primitive int, so an order number that was never set reads as 0 and cannot be told
     * apart from an explicit 0.
     */
    int ddorderno;

    String ddissys;

    /**
     * The five numeric spare properties are primitive doubles that default to 0.0, so a missing
     * value cannot be represented.
     */
    double ddnpro1;

    double ddnpro2;

    double ddnpro3;

    double ddnpro4;

    double ddnpro5;

    /**
     * The five text spare properties default to null, unlike their numeric counterparts.
     */
    String ddcpro1;
    String ddcpro2;
    String ddcpro3;
    String ddcpro4;
    String ddcpro5;

    /**
     * The accessor names keep the field's underscore, so property-based tools see the property as
     * ph_key.
     */
    public long getPh_key() {
        return ph_key;
    }

    public void setPh_key(long ph_key) {
        this.ph_key = ph_key;
    }

    public String getDtcode() {
        return dtcode;
    }

    public void setDtcode(String dtcode) {
        this.dtcode = dtcode;
    }

    public String getDdcode() {
        return ddcode;
    }

    public void setDdcode(String ddcode) {
        this.ddcode = ddcode;
    }

    public String getDdname() {
        return ddname;
    }

    public void setDdname(String ddname) {
        this.ddname = ddname;
    }

    public String getDdename() {
        return ddename;
    }

    public void setDdename(String ddename) {
        this.ddename = ddename;
    }

    public String getDdvalue() {
        return ddvalue;
    }

    public void setDdvalue(String ddvalue) {
        this.ddvalue = ddvalue;
    }

    public String getDdflag() {
        return ddflag;
    }

    public void setDdflag(String ddflag) {
        this.ddflag = ddflag;
    }

    public String getDdpcode() {
        return ddpcode;
    }

    public void setDdpcode(String ddpcode) {
        this.ddpcode = ddpcode;
    }

    public String getDdislast() {
        return ddislast;
    }

    public void setDdislast(String ddislast) {
        this.ddislast = ddislast;
    }

    public int getDdorderno() {
        return ddorderno;
    }

    public void setDdorderno(int ddorderno) {
        this.ddorderno = ddorderno;
    }

    public String getDdissys() {
        return ddissys;
    }

    public void setDdissys(String ddissys) {
        this.ddissys = ddissys;
    }

    public double getDdnpro1() {
        return ddnpro1;
    }

    public void setDdnpro1(double ddnpro1) {
        this.ddnpro1 = ddnpro1;
    }

    public double getDdnpro2() {
        return ddnpro2;
    }

    public void setDdnpro2(double ddnpro2) {
        this.ddnpro2 = ddnpro2;
    }

    public double getDdnpro3() {
        return ddnpro3;
    }

    public void setDdnpro3(double ddnpro3) {
        this.ddnpro3 = ddnpro3;
    }

    public double getDdnpro4() {
        return ddnpro4;
    }

    public void setDdnpro4(double ddnpro4) {
        this.ddnpro4 = ddnpro4;
    }

    public double getDdnpro5() {
        return ddnpro5;
    }

    public void setDdnpro5(double ddnpro5) {
        this.ddnpro5 = ddnpro5;
    }

    public String getDdcpro1() {
        return ddcpro1;
    }

    public void setDdcpro1(String ddcpro1) {
        this.ddcpro1 = ddcpro1;
    }

    public String getDdcpro2() {
        return ddcpro2;
    }

    public void setDdcpro2(String ddcpro2) {
        this.ddcpro2 = ddcpro2;
    }

    public String getDdcpro3() {
        return ddcpro3;
    }

    public void setDdcpro3(String ddcpro3) {
        this.ddcpro3 = ddcpro3;
    }

    public String getDdcpro4() {
        return ddcpro4;
    }

    public void setDdcpro4(String ddcpro4) {
        this.ddcpro4 = ddcpro4;
    }

    public String getDdcpro5() {
        return ddcpro5;
    }

    public void setDdcpro5(String ddcpro5) {
        this.ddcpro5 = ddcpro5;
    }
}
