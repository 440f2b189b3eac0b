/*
 * Builds catalogues of configuration definitions as JSON and renders them as HTML tables for
 * display. The list methods turn enum constants of system parameters or service-forwarding
 * entries, and the job-handler beans registered in the Spring context, into JSONArray rows of key,
 * description and defaults. The print methods read a JSONObject bean that groups such arrays under
 * section names, then write one titled table per section. Each row's current value comes from
 * EnviromentUtil.getProperty, and for forwarding entries from queryServiceURI. That method walks
 * from the exact key through ever broader ".*" wildcard keys down to "*".
 */
package com.calnotor.ocp.common.sysparam;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.util.EnviromentUtil;
import com.calnotor.ocp.common.util.SpringBeanFactory;

import java.lang.reflect.Method;

import org.springframework.util.StringUtils;

/**
 * @Title: SystemParamUtil
 * @Package com.calnotor.ocp.common.sysparam
 * @Description: 系统参数配置和查询，服务转发配置和查询，xxljob列表定时任务
 */
public class SystemParamUtil {


    /**
     * Canonical name of the direct superclass of every enum type, used to skip classes passed in
     * that are not enums.
     */
    private static final String ENUM_CLASSPATH = "java.lang.Enum";

    /**
     * SystemParam 返回系统参数定义列表
     *
     * @return JSONArray
     */
    public static JSONArray systemParamEnumList(Class<?> ... enumCls) {
        // Every enum passed must implement SystemParam, or the cast below throws
        // ClassCastException. Non-enum classes are skipped, and an empty argument list yields an
        // empty array.
        JSONArray resultArray = new JSONArray();
        // Rows keep the order of the classes given, then each enum's declaration order, because
        // getEnumConstants returns constants in that order.
        for (int i = 0; i < enumCls.length; i++) {
            Class enumClass = enumCls[i];
            if (!ENUM_CLASSPATH.equals(enumClass.getSuperclass().getCanonicalName()))
                continue;
            Enum[] enums = (Enum[]) enumClass.getEnumConstants();
            for (Enum enm : enums) {
                SystemParam para = (SystemParam)enm;
                JSONObject json = new JSONObject();
                json.put("key", para.getKey());
                json.put("desc", para.getDesc());
                json.put("defaultVal", para.getDefaultVal());
                resultArray.add(json);
            }
        }
        return resultArray;
    }

    /**
     * RestserviceParam 返回服务转发定义列表
     *
     * @return JSONArray
     */
    public static JSONArray restServiceEnumList(Class<?> ... enumCls) {
        // Same walk as systemParamEnumList, but each enum must implement RestserviceParam, and the
        // third field is "defaultUrl" instead of "defaultVal".
        JSONArray resultArray = new JSONArray();
        for (int i = 0; i < enumCls.length; i++) {
            Class enumClass = enumCls[i];

            if (!ENUM_CLASSPATH.equals(enumClass.getSuperclass().getCanonicalName()))
                continue;
            Enum[] enums = (Enum[]) enumClass.getEnumConstants();
            for (Enum enm : enums) {
                RestserviceParam para = (RestserviceParam)enm;

                JSONObject json = new JSONObject();
                json.put("key", para.getKey());
                json.put("desc", para.getDesc());
                json.put("defaultUrl", para.getDefaultUrl());
                resultArray.add(json);
            }
        }
        return resultArray;
    }

    /**
     * Loads the handler annotation and the base handler type by name, so this class compiles
     * without them. Any failure to load them, or any failure while reflecting on a bean, returns
     * null instead of a partial list.
     */
    public static JSONArray xxlJobEnumList() {
        JSONArray resultArray = new JSONArray();
        try {
            Class jobHandlerAnnotation = Class.forName("com.xxl.job.core.handler.annotation.JobHandler");
            Class cl = Class.forName("com.brarerix.boot.IJobHandlerBase");
            String beanNames[] = SpringBeanFactory.getContext().getBeanNamesForType(cl);
            // getBean is given cl as the required type, which matches the type the names were
            // looked up by.
            for (int i = 0; beanNames != null && i < beanNames.length; i++) {

                Object objinst = SpringBeanFactory.getBean(beanNames[i], cl);

                JSONObject json = new JSONObject();

                // Reads the annotation's value() as the handler key. If the bean class has no such
                // annotation, getAnnotation returns null, the invoke throws, and the catch makes
                // the whole method return null.
                String key = jobHandlerAnnotation.getMethod("value").invoke(jobHandlerAnnotation.cast(objinst.getClass().getAnnotation(jobHandlerAnnotation))).toString();
                json.put("key", key);

                Method desc = cl.getMethod("jobDescribe", String.class);
                // Wrapping null in an Object[] passes one null argument to the single String
                // parameter. A bare null would be taken as a null argument array, and invoke would
                // reject it for a one-parameter method.
                json.put("desc", desc.invoke(objinst, new Object[]{null}));

                Method param = cl.getMethod("jobParamExample");
                json.put("param", param.invoke(objinst));

                Method cron = cl.getMethod("jobCronSuggestion");
                json.put("cron", cron.invoke(objinst));

                // The Spring bean name is kept so printXxlJobList can compare it with the handler
                // key.
                json.put("bean", beanNames[i]);

                resultArray.add(json);
            }
            return resultArray;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * 根据定义打印系统参数
     *
     * @param bean bean
     */
    public static String printSystemParamList(String bean) {
        // The same style block starts each print method, so all three tables share borders, cell
        // width limits and word breaking.
        StringBuilder sb = new StringBuilder();
        sb.append("<style>");
        sb.append("table{border:1px solid #cad9ea;text-align:center;cellspacing:0px;cellpadding:50px} ");
        sb.append("table th{border:1px solid #cad9ea;text-align:center;cellspacing:0px;cellpadding:50px} ");
        sb.append("table tr td{border:1px solid #cad9ea;text-align:center;padding:5px;cellpadding:50px;max-width:500px;word-break:break-all} ");
        sb.append(".title{position:absolute;text-align: right;text-align-last: right;}");
        sb.append(".value{padding-left: 100;}");
        sb.append("</style>");

        // The bean must be a JSONObject that maps section titles to arrays of rows shaped like
        // systemParamEnumList output. A null bean gives just the style block.
        JSONObject json = SpringBeanFactory.getBean(bean, JSONObject.class);

        if (json != null) {
            for (String key : json.keySet()) {
                sb.append("<br><div class='title'>").append(key).append("</div></br>");

                sb.append("<TABLE>");
                boolean printHeader = false;
                JSONArray array = json.getJSONArray(key);
                // A missing or empty array writes an empty table with no header.
                for (int i = 0; array != null && i < array.size(); i++) {
                    if (!printHeader) {
                        sb.append("<tr style='background-color: #CCE8EB;'>");
                        sb.append("<td rowspan=2>参数KEY</td>");
                        sb.append("<td rowspan=2>描述</td>");
                        sb.append("<td rowspan=2>缺省值</td>");
                        sb.append("<td rowspan=2>备注</td>");
                        sb.append("<td rowspan=2>当前值</td>");
                        // The header branch ends by opening a row that stays open, so the first
                        // item's cells land in it. That is why the else branch only needs to open
                        // a row for later items.
                        sb.append("</tr><tr><tr/>");
                        printHeader = true;
                    } else {
                        sb.append("<tr>");
                    }
                    JSONObject item = array.getJSONObject(i);
                    sb.append("<td style='text-align:left'>" + item.getString("key") + "</td>");
                    sb.append("<td style='text-align:left'>" + item.getString("desc") + "</td>");

                    String def = item.getString("defaultVal");
                    sb.append("<td>" + def + "</td>");

                    // "memo" is not set by systemParamEnumList, so the remark column shows blank
                    // unless the bean's rows carry it.
                    String memo = item.getString("memo");
                    sb.append("<td style='text-align:left'>" + (StringUtils.isEmpty(memo) ? "" : memo) + "</td>");
                    // The current value is looked up by the parameter key, and a null or empty
                    // result prints as a blank cell.
                    String val = EnviromentUtil.getProperty(item.getString("key"));
                    sb.append("<td>" + (StringUtils.isEmpty(val) ? "" : val) + "</td>");

                    sb.append("</tr>");
                }
                sb.append("</TABLE>");
            }
        }

        return sb.toString();
    }

    /**
     * 根据定义打印服务转发列表
     *
     * @param bean bean
     * @return String
     */
    public static String printRestServiceList(String bean) {
        StringBuilder sb = new StringBuilder();
        sb.append("<style>");
        sb.append("table{border:1px solid #cad9ea;text-align:center;cellspacing:0px;cellpadding:50px} ");
        sb.append("table th{border:1px solid #cad9ea;text-align:center;cellspacing:0px;cellpadding:50px} ");
        sb.append("table tr td{border:1px solid #cad9ea;text-align:center;padding:5px;cellpadding:50px;max-width:500px;word-break:break-all} ");
        sb.append(".title{position:absolute;text-align: right;text-align-last: right;}");
        sb.append(".value{padding-left: 100;}");
        sb.append("</style>");

        // Expects rows shaped like restServiceEnumList output, grouped under section titles in the
        // bean.
        JSONObject json = SpringBeanFactory.getBean(bean, JSONObject.class);

        if (json != null) {
            for (String key : json.keySet()) {
                sb.append("<br><div class='title'>").append(key).append("</div></br>");

                sb.append("<TABLE>");
                boolean printHeader = false;
                JSONArray array = json.getJSONArray(key);
                for (int i = 0; array != null && i < array.size(); i++) {
                    if (!printHeader) {
                        sb.append("<tr style='background-color: #CCE8EB;'>");
                        sb.append("<td rowspan=2>转发KEY</td>");
                        sb.append("<td rowspan=2>描述</td>");
                        sb.append("<td rowspan=2>示例</td>");
                        sb.append("<td rowspan=2>当前值</td>");
                        sb.append("</tr><tr><tr/>");
                        printHeader = true;
                    } else {
                        sb.append("<tr>");
                    }
                    JSONObject item = array.getJSONObject(i);
                    sb.append("<td style='text-align:left'>" + item.getString("key") + "</td>");
                    sb.append("<td style='text-align:left'>" + item.getString("desc") + "</td>");

                    String def = item.getString("defaultUrl");
                    sb.append("<td style='text-align:left'>" + def + "</td>");

                    // The current value is resolved through the wildcard fallback, so the cell may
                    // show which broader key matched.
                    String url = queryServiceURI(item.getString("key"));
                    sb.append("<td style='text-align:left'>" + (StringUtils.isEmpty(url) ? "" : url) + "</td>");

                    sb.append("</tr>");
                }
                sb.append("</TABLE>");
            }
        }

        return sb.toString();
    }


    /**
     * 返回服务转发URL，按配置逐级进行模式匹配查找
     *
     * @param method 方法
     * @return String
     */
    protected static String queryServiceURI(String method) {

        // Stays empty when nothing matches, so the caller prints a blank cell.
        String servicePath = "";

        String curservice = method;

        // Each pass either stops on a non-empty property or widens the key by one dot segment.
        // Example for "a.b.c": it tries "a.b.c", then "a.b.*", then "a.*", then "*". The loop must
        // end because every pass shortens the key, until it reaches "*", which breaks.
        while (!StringUtils.isEmpty(curservice)) {
            // 在转发列表中直接找到该转发
            String url = EnviromentUtil.getProperty(curservice);
            if (url == null || url.equals("")) {
                if (curservice.equals("*")) break;

                // 如果以.*结尾，表示需要二次匹配，去掉.*
                if (curservice.endsWith(".*"))
                    curservice = curservice.substring(0, curservice.lastIndexOf("."));

                // A key with no dot, or whose only dot is first (n is 0), falls back to the global
                // "*" entry.
                int n = curservice.lastIndexOf(".");
                if (n > 0)
                    curservice = curservice.substring(0, n) + ".*";
                else
                    curservice = "*";
            } else {
                servicePath = url;
                break;
            }
        }

        // servicePath is never null at this point, because it starts as "" and is only set from a
        // non-null, non-empty property.
        if (servicePath != null) {
            servicePath = servicePath.trim();

            // When the match came from a wildcard other than "*", the matching key is prefixed.
            // For example, "a.b.c" found under "a.*" with value U returns "a.* => U". An exact
            // match or a "*" match returns the trimmed value alone.
            if (!method.equals(curservice) && !"*".equals(curservice))
                servicePath = curservice + " => " + servicePath;
        }

        return servicePath;
    }

    /**
     * 根据定义打印xxljob任务列表
     *
     * @param bean bean
     */
    public static String printXxlJobList(String bean) {
        StringBuilder sb = new StringBuilder();
        sb.append("<style>");
        sb.append("table{border:1px solid #cad9ea;text-align:center;cellspacing:0px;cellpadding:50px} ");
        sb.append("table th{border:1px solid #cad9ea;text-align:center;cellspacing:0px;cellpadding:50px} ");
        sb.append("table tr td{border:1px solid #cad9ea;text-align:center;padding:5px;cellpadding:50px;max-width:500px;word-break:break-all} ");
        sb.append(".title{position:absolute;text-align: right;text-align-last: right;}");
        sb.append(".value{padding-left: 100;}");
        sb.append("</style>");

        // Expects rows shaped like xxlJobEnumList output, grouped under section titles in the
        // bean.
        JSONObject json = SpringBeanFactory.getBean(bean, JSONObject.class);

        if (json != null) {
            for (String key : json.keySet()) {
                sb.append("<br><div class='title'>").append(key).append("</div></br>");

                sb.append("<TABLE>");
                boolean printHeader = false;
                JSONArray array = json.getJSONArray(key);
                for (int i = 0; array != null && i < array.size(); i++) {
                    if (!printHeader) {
                        sb.append("<tr style='background-color: #CCE8EB;'>");
                        sb.append("<td rowspan=2>JobHandle</td>");
                        sb.append("<td rowspan=2>描述</td>");
                        sb.append("<td rowspan=2>传参示例</td>");
                        sb.append("<td rowspan=2>调度建议</td>");
                        sb.append("<td rowspan=2>Bean类名</td>");
                        sb.append("<td rowspan=2>规范命名</td>");
                        sb.append("</tr><tr><tr/>");
                        printHeader = true;
                    } else {
                        sb.append("<tr>");
                    }
                    JSONObject item = array.getJSONObject(i);
                    sb.append("<td style='text-align:left'>" + item.getString("key") + "</td>");

                    // Description, parameter example and cron suggestion are optional, and each
                    // prints blank when null or empty.
                    String desc = item.getString("desc");
                    sb.append("<td style='text-align:left'>" + (StringUtils.isEmpty(desc) ? "" : desc) + "</td>");

                    String param = item.getString("param");
                    sb.append("<td style='text-align:left'>" + (StringUtils.isEmpty(param) ? "" : param) + "</td>");

                    String cron = item.getString("cron");
                    sb.append("<td style='text-align:left'>" + (StringUtils.isEmpty(cron) ? "" : cron) + "</td>");

                    sb.append("<td style='text-align:left'>" + item.getString("bean") + "</td>");

                    // The last column stays blank when the bean name equals the handler key
                    // ignoring case. For example, bean "demoJob" with key "DemoJob" passes, while
                    // bean "demoJobImpl" is marked "不规范".
                    sb.append("<td style='text-align:center'>" + (item.getString("bean").equalsIgnoreCase(item.getString("key")) ? "" : "不规范") + "</td>");

                    sb.append("</tr>");
                }
                sb.append("</TABLE>");
            }
        }
        return sb.toString();
    }
}
