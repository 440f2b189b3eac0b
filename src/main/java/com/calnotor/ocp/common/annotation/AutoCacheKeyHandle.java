/*
 * Builds a cache key string from an intercepted AspectJ call, with one overload for each caching
 * annotation.
 */
package com.calnotor.ocp.common.annotation;

import org.aspectj.lang.ProceedingJoinPoint;

public interface AutoCacheKeyHandle {

    /**
     * 获取cachekey
     * @param point
     * @param autoCache
     * @return
     */
    String getCacheKey(ProceedingJoinPoint point, AutoCache autoCache);
    String getCacheKey(ProceedingJoinPoint point, AutoCacheEvict autoCacheEvict);
}
