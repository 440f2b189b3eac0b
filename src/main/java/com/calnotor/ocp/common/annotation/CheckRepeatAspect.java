package com.calnotor.ocp.common.annotation;

import com.alibaba.fastjson.JSON;
import com.calnotor.ocp.common.entity.AbstractEntityBean;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.aop.support.AopUtils;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * 防重复执行切面: @CheckRepeatAnnotation 标注的方法, 同一个 key (KeyArgIndex 参数, 复杂类型取其 KeyName 属性)
 * 正在执行时, 再次调用被拒绝; 执行结束(含异常)后释放 key。
 * 在事务之外执行(最高优先级), key 释放时事务已提交或回滚。
 */
@Aspect
@Component
@Order(Ordered.HIGHEST_PRECEDENCE)
public class CheckRepeatAspect {

    private static final Logger logger = Logger.getLogger(CheckRepeatAspect.class);

    // 正在执行的 key
    private final Set<String> running = ConcurrentHashMap.newKeySet();

    @Around("@annotation(com.calnotor.ocp.common.annotation.CheckRepeatAnnotation)")
    public Object around(ProceedingJoinPoint point) throws Throwable {
        MethodSignature sign = (MethodSignature) point.getSignature();
        Method method = AopUtils.getMostSpecificMethod(sign.getMethod(), point.getTarget().getClass());
        CheckRepeatAnnotation check = AnnotatedElementUtils.findMergedAnnotation(method, CheckRepeatAnnotation.class);
        if (check == null) check = AnnotatedElementUtils.findMergedAnnotation(sign.getMethod(), CheckRepeatAnnotation.class);
        if (check == null) return point.proceed();
        Object keyValue = getKeyValue(point.getArgs(), check);
        // 指定了参数但取不到 key 值, 不做检查
        if (check.KeyArgIndex() >= 0 && (keyValue == null || keyValue.toString().isEmpty())) {
            return point.proceed();
        }

        // 同一企业(会话的 ent_id)内才算重复
        Object entId = null;
        for (Object arg : point.getArgs()) if (arg instanceof ServiceSession) entId = ((ServiceSession) arg).getEnt_id();
        String key = point.getTarget().getClass().getName() + "." + sign.getMethod().getName() + "@" + entId
                + (keyValue == null ? "" : ":" + keyValue);
        if (!running.add(key)) {
            logger.warn("repeated call refused: " + key);
            throw new ServiceException("10000", "[{0}] 正在处理中,请勿重复操作!", keyValue == null ? sign.getMethod().getName() : keyValue);
        }
        try {
            return point.proceed();
        } finally {
            running.remove(key);
        }
    }

    // 取出 key 值: KeyArgIndex 指定的参数; KeyName 不为空时取参数(Map/JSON 文本/对象)中的该属性
    private Object getKeyValue(Object[] args, CheckRepeatAnnotation check) {
        int idx = check.KeyArgIndex();
        if (idx < 0 || args == null || idx >= args.length || args[idx] == null) return null;
        Object arg = args[idx];
        String name = check.KeyName();
        if (name == null || name.isEmpty()) return arg;

        if (arg instanceof Map) return ((Map<?, ?>) arg).get(name);
        if (arg instanceof CharSequence) {
            try {
                return JSON.parseObject(arg.toString()).get(name);
            } catch (Exception e) {
                return null;
            }
        }
        Field fld = AbstractEntityBean.fetchDeclaredField(arg.getClass(), name);
        try {
            return fld == null ? null : fld.get(arg);
        } catch (IllegalAccessException e) {
            return null;
        }
    }
}
