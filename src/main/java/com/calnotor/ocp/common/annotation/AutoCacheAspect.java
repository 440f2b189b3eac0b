package com.calnotor.ocp.common.annotation;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.calnotor.ocp.common.cache.CacheUtils;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.util.SpringBeanFactory;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.log4j.Logger;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.aop.support.AopUtils;
import org.springframework.stereotype.Component;
import org.springframework.util.DigestUtils;
import org.springframework.util.StringUtils;

/**
 * AutoCache / AutoCacheEvict 切面
 * 缓存键: Service:类名:方法名[:ent_id][:ExpKeys 的 session 属性值][:参数]
 * 参数部分由 KeyArgIndex 决定: 0..n-1 取该参数(有 KeyName 时取参数中 KeyName 的值), -1 取 session 以外的全部参数,
 * -100 取 KeyName 本身, 超出参数个数(如 100)不带参数; KeyName 是 AutoCacheKeyHandle 的 bean 名时由它生成整个键
 * CacheLevel: MEM 本机内存, 其它为 CacheUtils.getCacheUtils()
 */
@Aspect
@Component
public class AutoCacheAspect {

    private static final Logger logger = Logger.getLogger(AutoCacheAspect.class);

    @Around("@annotation(autoCache)")
    public Object cache(ProceedingJoinPoint point, AutoCache autoCache) throws Throwable {
        AutoCacheKeyHandle handle = keyHandle(autoCache.KeyName());
        String key = handle != null ? handle.getCacheKey(point, autoCache)
                : prefix(autoCache.Service(), className(point), point.getSignature().getName())
                + suffix(point.getArgs(), autoCache.ExpKeys(), autoCache.KeyArgIndex(), autoCache.KeyName());
        CacheUtils cache = cacheUtils(autoCache.CacheLevel());
        Object value = null;
        try {
            value = cache.getData(key);
        } catch (Exception e) {
            logger.warn("AutoCache get error: " + key, e);
        }
        if (value != null) {
            return value;
        }
        value = point.proceed();
        if (value != null) {
            try {
                cache.putData(key, value, autoCache.TimeOut());
            } catch (Exception e) {
                logger.warn("AutoCache put error: " + key, e);
            }
        }
        return value;
    }

    @Around("@annotation(evict)")
    public Object evict(ProceedingJoinPoint point, AutoCacheEvict evict) throws Throwable {
        Object result = point.proceed();
        CacheUtils cache = cacheUtils(evict.CacheLevel());
        AutoCacheKeyHandle handle = keyHandle(evict.KeyName());
        if (handle != null) {
            cache.deleteData(handle.getCacheKey(point, evict));
            return result;
        }
        String className = StringUtils.hasText(evict.ClassName()) ? evict.ClassName() : className(point);
        String prefix = evict.Service() + ":" + className;
        if (!StringUtils.hasText(evict.MethodName())) {
            // 未指定方法: 清除该类的全部缓存
            cache.deleteBatch(prefix + ":");
        } else if (evict.KeyArgIndex() == -100 && !StringUtils.hasText(evict.KeyName())) {
            // 未指定键: 清除该方法的全部缓存
            prefix = prefix(evict.Service(), className, evict.MethodName());
            cache.deleteData(prefix);
            cache.deleteBatch(prefix + ":");
        } else {
            cache.deleteData(prefix(evict.Service(), className, evict.MethodName())
                    + suffix(point.getArgs(), evict.ExpKeys(), evict.KeyArgIndex(), evict.KeyName()));
        }
        return result;
    }

    private static CacheUtils cacheUtils(String level) {
        return "MEM".equalsIgnoreCase(level) ? CacheUtils.getInMemUtils() : CacheUtils.getCacheUtils();
    }

    private static AutoCacheKeyHandle keyHandle(String keyName) {
        if (StringUtils.hasText(keyName) && SpringBeanFactory.containsBean(keyName)) {
            Object bean = SpringBeanFactory.getBean(keyName);
            if (bean instanceof AutoCacheKeyHandle) {
                return (AutoCacheKeyHandle) bean;
            }
        }
        return null;
    }

    private static String className(ProceedingJoinPoint point) {
        return AopUtils.getTargetClass(point.getTarget()).getSimpleName();
    }

    static String prefix(String service, String className, String methodName) {
        return service + ":" + className + ":" + methodName;
    }

    static String suffix(Object[] args, String expKeys, int keyArgIndex, String keyName) {
        StringBuilder key = new StringBuilder();
        ServiceSession session = null;
        for (Object arg : args) {
            if (arg instanceof ServiceSession) {
                session = (ServiceSession) arg;
                break;
            }
        }
        if (session != null) {
            key.append(':').append(session.getEnt_id());
            if (StringUtils.hasText(expKeys)) {
                JSONObject s = (JSONObject) JSON.toJSON(session);
                for (String exp : expKeys.split(",")) {
                    key.append(':').append(s.get(exp.trim()));
                }
            }
        }
        if (keyArgIndex == -100) {
            if (StringUtils.hasText(keyName)) {
                key.append(':').append(keyName);
            }
        } else if (keyArgIndex == -1) {
            for (Object arg : args) {
                if (!(arg instanceof ServiceSession)) {
                    key.append(':').append(keyText(arg));
                }
            }
        } else if (keyArgIndex >= 0 && keyArgIndex < args.length) {
            Object arg = args[keyArgIndex];
            if (StringUtils.hasText(keyName) && arg != null) {
                // JSON 文本按其对象取值; 列表和简单值没有 KeyName 字段, 取参数本身
                Object json = arg instanceof String && JSON.isValidObject((String) arg) ? JSON.parseObject((String) arg) : JSON.toJSON(arg);
                arg = json instanceof Map ? ((Map<?, ?>) json).get(keyName) : arg;
            }
            key.append(':').append(keyText(arg));
        }
        return key.toString();
    }

    /** 简单值原样, 其它取 JSON(字段排序); 过长或含空白时取其 md5, 以符合 memcached 的键规则 */
    static String keyText(Object arg) {
        String text;
        if (arg == null || arg instanceof CharSequence || arg instanceof Number || arg instanceof Boolean || arg instanceof Enum) {
            text = String.valueOf(arg);
        } else {
            text = JSON.toJSONString(arg, SerializerFeature.MapSortField, SerializerFeature.SortField);
        }
        if (text.length() > 64 || !text.matches("\\S*")) {
            text = DigestUtils.md5DigestAsHex(text.getBytes(StandardCharsets.UTF_8));
        }
        return text;
    }
}
