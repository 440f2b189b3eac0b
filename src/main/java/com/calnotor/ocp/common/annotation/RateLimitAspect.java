/*
 * Throttles every method that carries the RateLimit annotation with a token bucket per key.
 * around() builds the key from the tenant id, when a session locale is present, plus the target
 * class's simple name and the method name. It then looks up the annotation by method name and, on
 * first use of a key, stores a Guava RateLimiter in the shared map. Each call waits up to the
 * annotation's timeout for one permit and throws ServiceException code 30000 with the annotation's
 * msg if none arrives; this class never removes a bucket.
 */
package com.calnotor.ocp.common.annotation;

import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.language.MessageSourceHelper;
import com.calnotor.ocp.common.rest.ServiceRestReflect;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.RateLimiter;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Objects;

import org.apache.log4j.Logger;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/*
 * API 限流接口
 * */
@Aspect
@Component
public class RateLimitAspect {

	/**
	 * Buckets keyed by limit key, shared by every call through this aspect bean; the concurrent
	 * map allows lookups from many request threads at once.
	 */
	private Map<String,RateLimiter> limitMap = Maps.newConcurrentMap();

	private static final Logger logger = Logger.getLogger(RateLimitAspect.class);

	@Pointcut("@annotation(RateLimit)")
	public void rateLimit(){
	}

	/**
	 * Tenants get separate buckets for the same method, e.g. "1001-OrderService.save" for ent_id
	 * 1001, while calls without a session locale share "OrderService.save".
	 */
	private String getLimitKey(ProceedingJoinPoint joinPoint){
		if(ServiceRestReflect.getLocale() == null || ServiceRestReflect.getLocale().get() == null){
			return joinPoint.getTarget().getClass().getSimpleName().concat(".").concat(joinPoint.getSignature().getName()); // 无会话时不区分租户
		}
		//类名
		String className = joinPoint.getTarget().getClass().getSimpleName();
		//方法名
		String methodName = joinPoint.getSignature().getName();
		//租户id+类名+方法名
		return String.valueOf(ServiceRestReflect.getLocale().get().getEnt_id()).concat("-").concat(className).concat(".").concat(methodName);
	}

	/*
	 * 环绕处理
	 * **/
	@Around("rateLimit()")
	public Object around(ProceedingJoinPoint joinPoint) throws Throwable{
		/*
		 * 当前方法的key=租户id+类名+方法名
		 * 当令牌桶key相同时，其限制流量是相同的
		 * */
		String limitKey = getLimitKey(joinPoint);
		/*
		 * 获取方法上的注解
		 */
		RateLimit rateLimiter = getRateLimit(joinPoint);
		// When no annotated method with this name is found, the call proceeds with no throttling.
		if (rateLimiter != null){
			RateLimiter limiter = null;
			/*
			 * 令牌桶map,是RateLimiter的容器
			 * 不同的方法会被放入不同的令牌桶中
			 * */
			if(!limitMap.containsKey(limitKey)){
				/*
				 * 创建每秒放行 permitsPerSecond 个令牌的令牌桶
				 */
				limiter = RateLimiter.create(rateLimiter.permitsPerSecond());
				// The rate comes from permitsPerSecond on the first call for a key and stays fixed
				// for that key afterwards.
				limitMap.put(limitKey,limiter);
				logger.info(MessageSourceHelper.formatMessage("<<=================  请求{0},创建令牌桶,容量{1} 成功!!!", limitKey,rateLimiter.permitsPerSecond()));
			}
			// Reading back from the map means the new-bucket path and the existing-key path both
			// use the stored limiter.
			limiter = limitMap.get(limitKey);
			/*
			* 尝试在最大时间内获取1个令牌
			 */
			boolean acquire = limiter.tryAcquire(rateLimiter.timeout(), rateLimiter.timeunit());
			// tryAcquire returns false when no permit becomes free within timeout/timeunit, and
			// the target method is then never invoked.
			if(!acquire){
				/*
				 * 获取令牌失败
				 * */
				throw new ServiceException("30000",rateLimiter.msg());
			}
		}
		// Reached only when a permit was obtained or no annotation applies.
		return joinPoint.proceed();
	}

	/**
	 * Scans only methods declared on the target's runtime class and returns the first annotated
	 * one with a matching name, so overloads share one annotation and inherited methods are not
	 * found.
	 */
	private RateLimit getRateLimit(JoinPoint joinPoint){
		Method methods[] = joinPoint.getTarget().getClass().getDeclaredMethods();
		String name = joinPoint.getSignature().getName();
		if (!StringUtils.isEmpty(name)){
			for (Method method : methods) {
				RateLimit annotation = method.getAnnotation(RateLimit.class);
				if (!Objects.isNull(annotation)){
					if(name.equals(method.getName())){
						return annotation;
					}
				}
			}
		}
		return null;
	}
}
