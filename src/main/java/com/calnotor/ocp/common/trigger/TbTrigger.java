/*
 * The shared trigger contract: it names the target table and defines the single-letter I/U/D
 * operation flags.
 */
package com.calnotor.ocp.common.trigger;

/**
 * 数据库触发器通用方法
 */
public interface TbTrigger {

    public interface Flag{
        String INSERT = "I";
        String UPDATE = "U";
        String DELETE = "D";
    }

    public String getTbname();
}
