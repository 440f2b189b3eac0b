package com.calnotor.ocp.common.rest;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.FileImportObject;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.SpringBeanFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.springframework.util.ClassUtils;

/**
 * 按 "bean名.方法名" 调用 Spring bean 的服务方法: bean 名为最后一个点之前的部分
 */
public class ServiceMethodReflect {

    public static Object getServiceBean(String beanMethod) {
        int idx = beanMethod == null ? -1 : beanMethod.lastIndexOf('.');
        if (idx <= 0 || !SpringBeanFactory.containsBean(beanMethod.substring(0, idx))) {
            throw new ServiceException("50002", "service {0} does not exist", beanMethod);
        }
        return SpringBeanFactory.getBean(beanMethod.substring(0, idx));
    }

    public static Method findMethod(Object bean, String name, int paramCount, Class<?> lastParam) {
        Method found = null;
        for (Method m : bean.getClass().getMethods()) {
            Class<?>[] types = m.getParameterTypes();
            if (!m.getName().equals(name) || types.length != paramCount || !types[0].isAssignableFrom(ServiceSession.class)) continue;
            if (lastParam == null || types[paramCount - 1] == lastParam) return m;
            if (found == null) found = m;
        }
        return found;
    }

    /** 请求体转为 JSON, 空时为 null */
    private static JSONObject toJson(String param) {
        return param == null || param.trim().isEmpty() ? null : JSONObject.parseObject(param);
    }

    public static Object invoke(Object bean, Method method, Object... args) throws Exception {
        try {
            return method.invoke(bean, args);
        } catch (InvocationTargetException e) {
            Throwable t = e.getTargetException();
            if (t instanceof Exception) throw (Exception) t;
            throw new RuntimeException(t);
        }
    }

    /** 调用 (ServiceSession, JSONObject) 或 (ServiceSession, String) 形式的服务方法 */
    public Object executeClassMethod(String beanMethod, ServiceSession session, String param) throws Exception {
        Object bean = getServiceBean(beanMethod);
        String name = beanMethod.substring(beanMethod.lastIndexOf('.') + 1);
        Method method = findMethod(bean, name, 2, JSONObject.class);
        if (method == null) {
            Object file = executeWorkbookMethod(bean, name, session, param);
            if (file != null) return file;
            throw new ServiceException("50002", "service {0} does not exist", beanMethod);
        }
        if (method.getParameterTypes()[1] == String.class) {
            return invoke(bean, method, session, param);
        }
        return invoke(bean, method, session, toJson(param));
    }

    /** 调用 (SXSSFWorkbook, ServiceSession, JSONObject) 形式的导出方法: 写入新的工作簿, 返回 {inputStream, filename}; 没有该方法时为 null */
    public Object executeWorkbookMethod(Object bean, String name, ServiceSession session, String param) throws Exception {
        for (Method m : bean.getClass().getMethods()) {
            Class<?>[] types = m.getParameterTypes();
            if (!m.getName().equals(name) || types.length != 3 || types[0] != SXSSFWorkbook.class || types[1] != ServiceSession.class) continue;
            SXSSFWorkbook workbook = new SXSSFWorkbook();
            try {
                Object filename = invoke(bean, m, workbook, session, toJson(param));
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                workbook.write(out);
                Map<String, Object> file = new HashMap<>();
                file.put("inputStream", new ByteArrayInputStream(out.toByteArray()));
                file.put("filename", filename);
                return file;
            } finally {
                workbook.dispose();
            }
        }
        return null;
    }

    /** 调用 (ServiceSession, String..., List&lt;FileImportObject&gt;) 形式的上传方法: 第一个 String 为 form 的 param, 其余按参数名取自 form */
    public Object executeClassMethodWithFiles(String beanMethod, ServiceSession session, JSONObject form, List<FileImportObject> files) throws Exception {
        Object bean = getServiceBean(beanMethod);
        String name = beanMethod.substring(beanMethod.lastIndexOf('.') + 1);
        for (Method m : ClassUtils.getUserClass(bean).getMethods()) {
            Parameter[] ps = m.getParameters();
            if (!m.getName().equals(name) || ps.length < 2 || ps[0].getType() != ServiceSession.class || ps[ps.length - 1].getType() != List.class) continue;
            Object[] args = new Object[ps.length];
            args[0] = session;
            args[ps.length - 1] = files;
            for (int i = 1; i < ps.length - 1; i++) args[i] = form.getString(i == 1 ? "param" : ps[i].getName());
            return invoke(bean, m, args);
        }
        throw new ServiceException("50002", "service {0} does not exist", beanMethod);
    }

    /** 调用 (ServiceSession, Object, JSONObject) 形式的服务方法 */
    public Object executeClassMethodForObjectJSON(String beanMethod, ServiceSession session, Object param, JSONObject json) throws Exception {
        Object bean = getServiceBean(beanMethod);
        Method method = findMethod(bean, beanMethod.substring(beanMethod.lastIndexOf('.') + 1), 3, JSONObject.class);
        if (method == null) {
            throw new ServiceException("50002", "service {0} does not exist", beanMethod);
        }
        return invoke(bean, method, session, param, json);
    }
}
