/*
 * Limits calls to methods marked with AutoAccesslimit, using a key built from the service name,
 * target class, method and the caller's enterprise id. Values from GlobalConfig, when present,
 * replace the annotation's mode, limit and period. Mode 0 caps concurrent calls with a counter in
 * the in-memory cache, raised before the call and lowered after it. Mode 1 caps the call rate with
 * one Guava RateLimiter per key, kept in limitMap.
 */
package com.calnotor.ocp.common.annotation;

import com.calnotor.ocp.common.global.GlobalConfig;
import com.calnotor.ocp.common.global.AccessLimitBean;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.cache.CacheUtils;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.RateLimiter;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.stereotype.Component;

/**
 * 限流切面实现类
 */
@Aspect
@Component
public class AutoAccesslimitAspect {

	private static Logger logger = LogManager.getLogger(AutoAccesslimitAspect.class);
	/**
	 * Keyed by the full cache key; since a configured maxLimit becomes part of that key, changing
	 * the limit starts a new limiter.
	 */
	private Map<String, RateLimiter> limitMap = Maps.newConcurrentMap();

	/**
	 * 获取sesison
	 * @param point
	 * @param around
	 * @return
	 */
	private ServiceSession getSession(ProceedingJoinPoint point ,AutoAccesslimit around){
		Object[] args = point.getArgs();
		for (Object arg: args) {
			if(arg instanceof ServiceSession){
				return (ServiceSession)arg;
			}
		}
		// Calls with no ServiceSession argument get enterprise id 0, so they all share the key
		// ending in "-0".
		return new ServiceSession(0L);
	}

	/**
	 * 获取本机第一个非回环的IPv4地址
	 * @return
	 */
	private static String getHostIP(){
		try {
			Enumeration<NetworkInterface> netInterfaces = NetworkInterface.getNetworkInterfaces();
			while(netInterfaces.hasMoreElements()){
				NetworkInterface nif = netInterfaces.nextElement();
				Enumeration<InetAddress> iparray = nif.getInetAddresses();
				while (iparray.hasMoreElements()) {
					InetAddress ip = iparray.nextElement();
					if (ip != null && ip instanceof Inet4Address) {

						String localip = ip.getHostAddress();
						if(!("127.0.0.1".equals(localip))){
							return ip.getHostAddress();
						}
					}
				}
			}
		}catch (SocketException e){
			e.printStackTrace();
		}
          return null;
	}

	@Around("@annotation(around)")
	public  Object round(ProceedingJoinPoint point,AutoAccesslimit around) throws Throwable{
		String className = point.getTarget().getClass().getSimpleName();
		String methodName = point.getSignature().getName();
		String service = around.Service();
		int mode = around.mode();
		int time = around.time();
		int maxLimit = around.maxLimit();
		ServiceSession session = getSession(point,around);
		// For example, service "bill" on OrderService.save gives "bill-OrderService-save" before
		// the enterprise suffix is added.
		String cacheKey = String.format("%s-%s-%s",service,className,methodName);

		//查看是否动态配置访问限制
		AccessLimitBean limit = GlobalConfig.getInstance().getAndSetAccessLimit(cacheKey,mode,time,maxLimit);
		// Only when a configured value exists is maxLimit appended to the key, so the old counter
		// or limiter is not reused after the limit changes.
		if(limit != null){
			mode = limit.getLimitMode();
			maxLimit = limit.getPermitsPerSecond();
			time = limit.getWarmUpPeriod();
			cacheKey = cacheKey.concat("-").concat(String.valueOf(session.getEnt_id())).concat("-").concat(String.valueOf(maxLimit));
		}else{
			cacheKey = cacheKey.concat("-").concat(String.valueOf(session.getEnt_id()));
		}

		// A limit of zero or less turns limiting off for this call.
		if(maxLimit <= 0){
			return point.proceed();
		}
		Object result = null;
		if(mode == 0){
			if(time <= 0){
				// A period of zero or less falls back to 60 as the cache lifetime of the counter.
				time = 60;
			}
			Integer requestNum;
			synchronized (this) { //计数的读取和写回不可被并发的调用打断
				requestNum = (Integer) CacheUtils.getInMemUtils().getData(cacheKey);
				if(requestNum == null){
					requestNum = 0;
				}
				Integer nowRequestNum = requestNum + 1;
				// With maxLimit 3 and 3 calls running, the count would be 4, so the call is
				// rejected and the stored count stays at 3.
				if(nowRequestNum > maxLimit){
					throw new ServiceException("10000","服务繁忙，稍后再试");
				}
				// The lifetime is set again on each write, so a count whose release never ran
				// expires after time without writes.
				CacheUtils.getInMemUtils().putData(cacheKey,nowRequestNum,time);
			}
			try {
				result = point.proceed();
			}catch (Throwable e){
				throw e;
			}finally {
				// Runs in finally so a failed call also frees its slot; the count never goes below
				// 0, and an expired entry is written back as 0.
				synchronized (this) {
					requestNum = (Integer) CacheUtils.getInMemUtils().getData(cacheKey);
					if(requestNum == null){
						CacheUtils.getInMemUtils().putData(cacheKey, Integer.valueOf(0),time);
					}else{
						Integer newRequestNum = 0;
						if(requestNum > 0){
							newRequestNum = requestNum - 1;
						}
						CacheUtils.getInMemUtils().putData(cacheKey, newRequestNum,time);
					}
				}
			}
		}else if(mode == 1){
			RateLimiter limiter = null;
			// Two threads may both build a limiter here; putIfAbsent keeps the first, and the get
			// below returns that stored one to every caller.
			if(!limitMap.containsKey(cacheKey)){
				if(time > 0){
					limiter = RateLimiter.create(maxLimit,time,around.timeunit());
				}else {
					limiter = RateLimiter.create(maxLimit);
				}
				limitMap.putIfAbsent(cacheKey,limiter);
			}
			limiter = limitMap.get(cacheKey);
			// Waits at most 10 microseconds for a permit, so a call over the rate is rejected
			// almost at once.
			boolean acquire = limiter.tryAcquire(1,10L, TimeUnit.MICROSECONDS);
			if(!acquire){
				throw new ServiceException("10000","服务繁忙，稍后再试");
			}
			result = point.proceed();
		}

		return result;
	}
}
