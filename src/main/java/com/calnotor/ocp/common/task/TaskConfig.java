/*
 * Declares task-related system parameters as constants of an enum implementing SystemParam, each
 * carrying a name, description and default value under the shared prefix "calnotor.task".
 */
package com.calnotor.ocp.common.task;

import com.calnotor.ocp.common.sysparam.SystemParam;

/**
 * @Title: TaskConfig
 * @Package com.calnotor.ocp.common.task
 * @Description: 任务相关系统参数定义
 */
public class TaskConfig {

    public enum CONFIG implements SystemParam {

        /**
         * The lone semicolon closes an empty constant list, which Java requires before the fields.
         */
        ;
        String name;
        String desc;
        String defaultVal;

        CONFIG(String name, String desc, String defaultVal) {
            this.name = name;
            this.desc = desc;
            this.defaultVal = defaultVal;
        }

        @Override
        public String getNamePrefix() {
            // Every parameter name is qualified with this prefix.
            return "calnotor.task";
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getDesc() {
            return desc;
        }

        @Override
        public String getDefaultVal() {
            return defaultVal;
        }
    }

}
