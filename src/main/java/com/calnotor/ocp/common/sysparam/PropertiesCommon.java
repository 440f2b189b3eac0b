/*
 * Groups three enums of configuration parameters, each constant carrying a dotted property key, a
 * description and a default string, so callers read values through the SystemParam default methods
 * instead of writing keys by hand. REFERENCE holds discovery, slicing, cache and SQL-log settings,
 * CONFIG holds application-wide and feature settings, and UICONFIG repeats CONFIG's LANG and
 * RATE_MODE with identical keys and defaults, so both resolve to the same environment value. Every
 * getNamePrefix here returns null, so SystemParam.getKey yields the bare property key.
 */
package com.calnotor.ocp.common.sysparam;

public class PropertiesCommon {

    public enum REFERENCE implements SystemParam {
        NACOS_AUTH_ENABLED("nacos.core.auth.enabled", "nacos是否开启认证授权", "false"),
        NACOS_DISCOVERY_ENABLED("nacos.discovery.enabled", "是否启用nacos服务注册", "true"),
        NACOS_HEART_INTERVAL("nacos.discovery.metadata.preserved.heart.beat.interval", "实例上报心跳的间隔时间(ms)", "5000"),
        NACOS_HEART_TIMEOUT("nacos.discovery.metadata.preserved.heart.beat.timeout", "实例健康到不健康的时间(ms)", "15000"),
        NACOS_IPDELETE_TIMEOUT("nacos.discovery.metadata.preserved.ip.delete.timeout", "实例下线的超时时间(ms)", "30000"),
        SLICE_ENABLE("calnotor.slice.enable", "是否启用分片", "false"),
        SLICE_DEBUGLOG("calnotor.slice.debuglog", "是否打印分片DEBUG日志", "false"),
        SLICE_TALBEERROR("calnotor.slice.nofinderror", "未传入分片信息时SQL要报错的表名清单", "true"),
        SLICE_RELOAD("calnotor.slice.reload", "分片信息自动重载入的时间,单位秒", "300"),
        CACHE_MULTIPLE("calnotor.cache.multiple", "多缓存集群模式", "false"),
        CACHE_TYPE("calnotor.cache.cacheType", "缓存类型(redis/memcache/sentinel/cluster)", "redis"),
        LOG_LOGSQL("calnotor.log.logsql", "是否打印SQL日志", "Y");

        /**
         * A null prefix makes getKey skip its prefix branch, so the key stays exactly as declared,
         * for example nacos.discovery.enabled.
         */
        public String getNamePrefix() {
            return null;
        }

        /**
         * name holds the dotted property key, not the constant's identifier: Enum.name() still
         * returns NACOS_DISCOVERY_ENABLED while getName() returns nacos.discovery.enabled.
         */
        String name;
        String desc;
        /**
         * Defaults are strings even for numbers; getDefaultIntVal turns SLICE_RELOAD's 300 into
         * the int 300, while calling it on a boolean default such as false throws
         * NumberFormatException.
         */
        String defaultVal;

        REFERENCE(String name, String desc, String defaultVal){
            this.name = name;
            this.desc = desc;
            this.defaultVal = defaultVal;
        }

        @Override
        public String getName() {
            return this.name;
        }

        public String getDesc() {
            return desc;
        }

        @Override
        public String getDefaultVal() {
            return this.defaultVal;
        }
    }

    /**
     * Read through the same SystemParam methods as REFERENCE; DB_VER passes the string 0 as its
     * lookup fallback, which getIntVal parses to the int 0.
     */
    public enum CONFIG implements SystemParam {
        /**
         * 全局参数
         */
        DB_VER("calnotor.main.db.version","数据库版本", "0"),
        MDM_DICT_DATA_LOAD("calnotor.report.mdmservicename","主数据字典数据load服务名", "mdmdbservice"),
        MDM_SET_LEVEL_DATA("calnotor.mdm.set_level_data.jygs", "更新数据表多级主数据时,是否拼接经营公司,默认不拼接", "N"),
        /**
         * 主数据中有多级的主数据key
         */
        MDM_HAS_LEVEL("calnotor.mdm.haslevel", "主数据中有多级的主数据key", "mf,category"),
        MDM_DICT_SRV("calnotor.mdm.dict.srv","主数据字典服务对象名称", "default"),
        MDM_DB("calnotor.mdm.ds","主数据数据源名称", "ocmmdm"),
        /**
         * 应用上下文参数
         */
        LANG("calnotor.main.message.lang","多语言", "cn"),
        /**
         * LANG and RATE_MODE are repeated in UICONFIG with the same keys, so changing a key here
         * without changing it there makes the two entries read different settings.
         */
        RATE_MODE("calnotor.work.mode.rate","折扣率模式，默认国内，OFF-显示折扣部分", ""),
        REQ_COPY_TO_SERVICE("calnotor.rest.req.copy.to","复制请求到哪个服务", ""),
        NGINX_INSIDE("calnotor.rest.nginx.inside","服务转发内部NG地址,用于替换{NGINX_INSIDE}", "xxx.xxx.xxx.xxx:81"),
        NGINX_ENTRY("calnotor.rest.nginx.entry","服务转发对外NG地址,用于替换{NGINX_ENTRY}", "xxx.xxx.xxx.xxx:80"),
        NGINX_FORCE("calnotor.rest.nginx.force","服务转发nacos://,总是通过{NGINX_INSIDE}", "false"),
        TOKEN_KEY("calnotor.rest.token.encryptkey","TOKEN密钥", ""),
        TOKEN_IVH("calnotor.rest.token.encryptivh","TOKEN密钥偏移量", "1234567890000000"),
        SAAS_MODE("calnotor.saas.mode","启用SAAS企业隔离模式", "false"),
        /**
         * 功能参数
         */
        BILL_RANGE("calnotor.range.moduleid","指定模块启用审核和取消权限控制", ""),
        CHECK_AUDITOR_INPUTER("calnotor.range.auditor","审核时审核人与录入人一致性校验", "N"),
        PAGE_ORDER("calnotor.sql.page.order", "分页查询时如果不传入排序字段是否抛出异常", "true");

        public String getNamePrefix() {
            return null;
        }

        String name;
        String desc;
        String defaultVal;

        CONFIG(String name, String desc, String defaultVal){
            this.name = name;
            this.desc = desc;
            this.defaultVal = defaultVal;
        }

        @Override
        public String getName() {
            return this.name;
        }

        @Override
        public String getDesc() {
            return this.desc;
        }

        @Override
        public String getDefaultVal() {
            return this.defaultVal;
        }

    }

    /**
     * 用于web端显示的参数定义
     */
    public enum UICONFIG implements SystemParam {

        /**
         * Same keys and defaults as CONFIG.LANG and CONFIG.RATE_MODE; only these two entries are
         * offered for web display.
         */
        LANG("calnotor.main.message.lang","多语言", "cn"),
        RATE_MODE("calnotor.work.mode.rate","折扣率模式，默认国内，OFF-显示折扣部分", "");

        public String getNamePrefix() {
            return null;
        }

        String name;
        String desc;
        String defaultVal;

        UICONFIG(String name, String desc, String defaultVal){
            this.name = name;
            this.desc = desc;
            this.defaultVal = defaultVal;
        }

        @Override
        public String getName() {
            return this.name;
        }

        public String getDesc() {
            return desc;
        }

        @Override
        public String getDefaultVal() {
            return this.defaultVal;
        }

    }

}
