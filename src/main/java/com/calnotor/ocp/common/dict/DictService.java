package com.calnotor.ocp.common.dict;

import java.util.Map;

/**
 * @描述 ：通用字典服务接口
 */
public interface DictService {

    /**
     * 获取字典名称
     *
     * @param dtcode：字典类型
     * @param code：字典代码
     * @return：名称
     */
    public String getDictName(long entId, String dtcode, String code, String orderby);

    /**
     * 得到行对象的上级名称
     *
     * @param dtcode
     * @param pcode
     * @param orderby
     * @return
     */
    public Map<String, Object> getLevelCodeName(long entId, String dtcode, String pcode, String orderby);

}
