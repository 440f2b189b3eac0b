package com.calnotor.ocp.common.distributedLock;

import cn.hutool.core.bean.BeanUtil;

import com.calnotor.ocp.common.exception.ServiceException;

import java.util.Map;

import org.aspectj.lang.ProceedingJoinPoint;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * 默认的上锁维度: lockKey(默认 类名.方法名) [ + ":" + 参数值 ]
 */
@Component
public class DefaultDistributedLockKeyHandle implements DistributedLockKeyHandle {

    @Override
    public String getKey(ProceedingJoinPoint point, DLock around) {
        String key = around.lockKey();
        if (!StringUtils.hasText(key)) {
            key = point.getTarget().getClass().getSimpleName() + "." + point.getSignature().getName();
        }
        int index = around.KeyArgIndex();
        if (index < 0) {
            return key;
        }
        Object[] args = point.getArgs();
        if (index >= args.length) {
            throw new ServiceException("50000", "上锁参数索引[{0}]超出参数个数[{1}]", index, args.length);
        }
        Object value = args[index];
        if (value != null && StringUtils.hasText(around.KeyName())) {
            value = value instanceof Map ? ((Map<?, ?>) value).get(around.KeyName()) : BeanUtil.getProperty(value, around.KeyName());
        }
        if (value == null || !StringUtils.hasText(value.toString())) {
            throw new ServiceException("50000", "上锁参数[{0}]{1}为空", index, around.KeyName());
        }
        return key + ":" + value;
    }
}
