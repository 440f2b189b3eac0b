/*
 * Row of the levelled dictionary table, holding an entry's own code and name plus its ancestors'
 * codes and names in slots l0 to l5. setLevelData fills one ancestor slot and raises level.
 * setAllLevelData builds the whole chain from a parent row shifted down one slot. getMapKey and
 * getPid build jygs-qualified keys that link children to parents. toLowerCase normalises the
 * fields those keys use, so calling it first makes key matching case-insensitive.
 */
package com.calnotor.ocp.common.dict;

import cn.hutool.core.annotation.PropIgnore;

/*
    数据库层面的多级表数据
 */
public class MultilevelTableBean {

    /**
     * MdmServiceDBImplV2 uses this as the prefix of the type-qualified level columns, and the
     * repository matches it in its builder_type query.
     */
    String builder_type;
    Long   ent_id;

    String jygs;
    String code;
    String name;

    /**
     * 原始的编码
     */
    String oriCode;

    /**
     * 当前层级
     */
    int level = 1;

    /**
     * Hutool skips this property in its bean copying and map conversion, so beanToMap leaves
     * parent_id out.
     */
    @PropIgnore
    String parent_id;
    /**
     * Read by isLastLevel, where both "1" and "true" mean the row has children.
     */
    String is_parent;

    // 各级上级的编码+名称
    String l0_code;

    String l0_name;

    String l1_code;

    String l1_name;

    String l2_code;

    String l2_name;

    String l3_code;

    String l3_name;

    String l4_code;

    String l4_name;

    String l5_code;

    String l5_name;

    public Long getEnt_id() {
        return ent_id;
    }

    public void setEnt_id(Long ent_id) {
        this.ent_id = ent_id;
    }

    public String getJygs() {
        return jygs;
    }

    public void setJygs(String jygs) {
        this.jygs = jygs;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getL0_code() {
        return l0_code;
    }

    public void setL0_code(String l0_code) {
        this.l0_code = l0_code;
    }

    public String getL0_name() {
        return l0_name;
    }

    public void setL0_name(String l0_name) {
        this.l0_name = l0_name;
    }

    public String getL1_code() {
        return l1_code;
    }

    public void setL1_code(String l1_code) {
        this.l1_code = l1_code;
    }

    public String getL1_name() {
        return l1_name;
    }

    public void setL1_name(String l1_name) {
        this.l1_name = l1_name;
    }

    public String getL2_code() {
        return l2_code;
    }

    public void setL2_code(String l2_code) {
        this.l2_code = l2_code;
    }

    public String getL2_name() {
        return l2_name;
    }

    public void setL2_name(String l2_name) {
        this.l2_name = l2_name;
    }

    public String getL3_code() {
        return l3_code;
    }

    public void setL3_code(String l3_code) {
        this.l3_code = l3_code;
    }

    public String getL3_name() {
        return l3_name;
    }

    public void setL3_name(String l3_name) {
        this.l3_name = l3_name;
    }

    public String getL4_code() {
        return l4_code;
    }

    public void setL4_code(String l4_code) {
        this.l4_code = l4_code;
    }

    public String getL4_name() {
        return l4_name;
    }

    public void setL4_name(String l4_name) {
        this.l4_name = l4_name;
    }

    public String getL5_code() {
        return l5_code;
    }

    public void setL5_code(String l5_code) {
        this.l5_code = l5_code;
    }

    public String getL5_name() {
        return l5_name;
    }

    public void setL5_name(String l5_name) {
        this.l5_name = l5_name;
    }

    public String getParent_id() {
        return parent_id;
    }

    public void setParent_id(String parent_id) {
        this.parent_id = parent_id;
    }

    public String getIs_parent() {
        return is_parent;
    }

    public void setIs_parent(String is_parent) {
        this.is_parent = is_parent;
    }

    public String getBuilder_type() {
        return builder_type;
    }

    public void setBuilder_type(String builder_type) {
        this.builder_type = builder_type;
    }

    public String getOriCode() {
        return oriCode;
    }

    public void setOriCode(String oriCode) {
        this.oriCode = oriCode;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * For jygs "A01" and code "x" this gives "A01.x". A null part appears as the text "null".
     */
    public String getMapKey(){
        return this.getJygs() + "." + this.getCode();
    }

    /**
     * A parent_id of "0" marks a top-level row and is returned without a prefix. Any other value
     * is prefixed like getMapKey, so a child's getPid equals its parent's getMapKey when both
     * share the same jygs.
     */
    public String getPid() {
        if ("0".equals(this.getParent_id())) {
            return "0";
        }

        return this.getJygs() + "." + this.getParent_id();
    }

    /**
     * Any other value, including null or "0", counts as a leaf. The comparison is case-sensitive,
     * so "TRUE" is also treated as a leaf.
     */
    public boolean isLastLevel() {
        String p = this.getIs_parent();
        if ("1".equals(p)) {
            return false;
        }

        if ("true".equals(p)) {
            return false;
        }

        return true;
    }

    /**
     * Only levels 0 to 4 fill a slot. Other values, including 5, change no slot but still raise
     * level. level becomes at least dataLevel + 2 and never decreases: filling slot 1 lifts level
     * from 1 to 3.
     */
    public void setLevelData(int dataLevel, MultilevelTableBean levelData) {
        switch (dataLevel) {
            case 0:
                setL0_code(levelData.getCode());
                setL0_name(levelData.getName());
                break;
            case 1:
                setL1_code(levelData.getCode());
                setL1_name(levelData.getName());
                break;
            case 2:
                setL2_code(levelData.getCode());
                setL2_name(levelData.getName());
                break;
            case 3:
                setL3_code(levelData.getCode());
                setL3_name(levelData.getName());
                break;
            case 4:
                setL4_code(levelData.getCode());
                setL4_name(levelData.getName());
                break;
        }

        // The order of calls does not matter for level, because only the highest dataLevel seen
        // takes effect.
        if (this.level < (dataLevel + 2)) {
            this.level = (dataLevel + 2);
        }
    }

    /**
     * Treats levelData as the direct parent. Its own code and name go into l0, and its l0 to l3
     * move into l1 to l4, so the parent's l4 and l5 are dropped. level becomes the parent's level
     * plus one, so a parent at level 2 gives 3. This bean's own l5 is left as it was.
     */
    public void setAllLevelData(MultilevelTableBean levelData) {
        setL0_code(levelData.getCode());
        setL0_name(levelData.getName());
        setL1_code(levelData.getL0_code());
        setL1_name(levelData.getL0_name());
        setL2_code(levelData.getL1_code());
        setL2_name(levelData.getL1_name());
        setL3_code(levelData.getL2_code());
        setL3_name(levelData.getL2_name());
        setL4_code(levelData.getL3_code());
        setL4_name(levelData.getL3_name());

        level = levelData.getLevel() + 1;
    }

    /**
     * Lowercases parent_id, code and jygs in place. Names and the level slots keep their case.
     */
    public void toLowerCase(){
        if(parent_id != null) {
            parent_id = parent_id.toLowerCase();
        }

        if(code != null) {
            code = code.toLowerCase();
        }

        if(jygs != null) {
            jygs = jygs.toLowerCase();
        }
    }
}
