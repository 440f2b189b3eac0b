/*
 * Makes Spring's method-invoking Quartz job run on only one process at a time when a quartz id is
 * set. The nested job reads this factory bean from the job data map and uses its shared cache as a
 * lock. Each firing sleeps a random delay and skips if the cache already holds the id. Otherwise
 * it writes its own key, waits five seconds and proceeds only if its key is still there, so the
 * last writer wins. The winner deletes the entry after the run; without a quartz id the target
 * method is simply invoked.
 */
package com.calnotor.ocp.common.util;

import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Random;

import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyAccessorFactory;
import org.springframework.scheduling.quartz.JobMethodInvocationFailedException;
import org.springframework.scheduling.quartz.MethodInvokingJobDetailFactoryBean;
import org.springframework.scheduling.quartz.QuartzJobBean;
import org.springframework.util.MethodInvoker;
import org.springframework.util.ReflectionUtils;
import org.springframework.util.StringUtils;

public class ConcurrentQuartz extends MethodInvokingJobDetailFactoryBean {

	/**
	 * Static and shared by all instances; each constructed bean resolves and reassigns it before
	 * any job can call it.
	 */
	private static Method setResultMethod;
	
	public ConcurrentQuartz() {
	    /**
	     * For job classes which don't implement <code>StatefulJob</code> interface so
	     * that they return immediately (the job is executed asynchronously):
	     * {@link #setResult}
	     * method allows to store the result into <tt>JobExecutionContext</tt>.
	     */
	    try {
	        // Any failure to find setResult(Object) becomes an IllegalStateException, which aborts
	        // construction of the bean.
	        Class jobExecutionContextClass = QuartzJobBean.class.getClassLoader().loadClass(
	                "org.quartz.JobExecutionContext");
	        setResultMethod = jobExecutionContextClass.getMethod("setResult", Object.class);
	    }
	    catch (Exception ex) {
	        throw new IllegalStateException("Incompatible Quartz API: " + ex);
	    }
	}

	/**
	 * Quartz Job implementation that invokes a specified method. Automatically applied by <code>MethodInvokingJobDetailFactoryBean</code>.
	 */
	public static class ConcurrentMethodInvokingJob extends QuartzJobBean {

		/** Logger available to subclasses */
		protected static final Logger logger = LoggerFactory.getLogger(ConcurrentMethodInvokingJob.class);


		private MethodInvoker methodInvoker;

		/**
		 * Set a MethodInvoker to use for this QuartzJobBean.
		 */
		public void setMethodInvoker(MethodInvoker methodInvoker) {
			this.methodInvoker = methodInvoker;
		}

		protected void executeInternal(JobExecutionContext context) throws JobExecutionException {
			// Expects the job data map to hold this factory bean under "methodInvoker". The cast
			// sits outside the try, so a wrong type is not wrapped.
			ConcurrentQuartz quartz = (ConcurrentQuartz)context.getJobDetail().getJobDataMap().get("methodInvoker");
			String quartzid = quartz.getQuartzId();
			
			long  quarttime = 0;
			String quartkey = null;
			boolean start = false;
			
			try {
				if (!StringUtils.isEmpty(quartzid)) {
					// 随机毫秒值
					int random = Math.abs(new Random().nextInt()) % 1000;
					
					// 先阻塞等待随机毫秒
					Thread.sleep(random);
					
					// 生成标识串
					quarttime = System.currentTimeMillis();
					// Joins the JVM runtime name, the timestamp and the random delay, so two
					// competing runs are unlikely to write equal keys.
					quartkey  = ManagementFactory.getRuntimeMXBean().getName() + "-" + quarttime + "-" + random; 
					
					// 判断以前是否有启动
					Object obj = quartz.getCacheUtils().getData(quartzid);
					// Any non-empty entry skips this firing with start still false, so the finally
					// block leaves the other run's entry in place.
					if (!StringUtils.isEmpty(obj)) { // 以前已经启动了
						return;
					}
					
					// 多启动时，最后保存的记录有效
					quartz.getCacheUtils().putData(quartzid,quartkey,3600);
					Thread.sleep(5000); // 停顿5s 后判断是否和自己标识一致

					obj = quartz.getCacheUtils().getData(quartzid);
					// If A writes at t and B writes at t+300 ms, both read B's key after the
					// pause, so only B continues.
					if (!quartkey.equals(obj)) {
						if (logger.isInfoEnabled()) {
							logger.info("Quartz end  : " + quartkey + " concurrent: " + obj);
						}
						return;
					}
					start = true;
					if (logger.isInfoEnabled()) {
						logger.info("Quartz start: " + quartkey);
					}
				}
				// 执行调用
				ReflectionUtils.invokeMethod(setResultMethod, context, this.methodInvoker.invoke());
			}
			catch (InvocationTargetException ex) {
				// Quartz-specific job exception to be thrown as-is.
				if (ex.getTargetException() instanceof JobExecutionException) {
					// Rethrown unchanged so Quartz sees the job's own exception rather than a
					// wrapper.
					throw (JobExecutionException) ex.getTargetException();
				}
				throw new JobMethodInvocationFailedException(this.methodInvoker, ex.getTargetException());
			}
			catch (Exception ex) {
				throw new JobMethodInvocationFailedException(this.methodInvoker, ex);
			} finally {
				// 标识启动后，运行完需要删除
				if (start) {
					// Only the run that won the lock deletes the entry, and it does so even when
					// the invoked method threw.
					quartz.getCacheUtils().deleteData(quartzid);
					if (logger.isInfoEnabled()) {
						logger.info("Quartz end  : " + quartkey + " elapsed: " + (System.currentTimeMillis() - quarttime) + " ms");
					}
				}
			}
		}
	}
	
	com.calnotor.ocp.common.cache.CacheUtils cacheUtils;
	String quartzId ;
	
	public com.calnotor.ocp.common.cache.CacheUtils getCacheUtils() {
		// Falls back lazily to the static CacheUtils accessor when no cache was injected.
		if (this.cacheUtils == null ) {
			this.cacheUtils = com.calnotor.ocp.common.cache.CacheUtils.getCacheUtils();
		}
		return this.cacheUtils;
	}

	public void setCacheUtils(com.calnotor.ocp.common.cache.CacheUtils cacheUtils) {
		this.cacheUtils = cacheUtils;
	}
	
	public String getQuartzId() {
		return this.quartzId;
	}

	public void setQuartzId(String quartzId) {
		this.quartzId = quartzId;
	}

	protected void postProcessJobDetail(JobDetail jobDetail) {
		BeanWrapper bw = PropertyAccessorFactory.forBeanPropertyAccess(jobDetail);
		// Replaces the job class the parent configures with the nested locking job, which reads
		// the invoker and quartz id through this bean.
		bw.setPropertyValue("jobClass", com.calnotor.ocp.common.util.ConcurrentQuartz.ConcurrentMethodInvokingJob.class);
	}

}
