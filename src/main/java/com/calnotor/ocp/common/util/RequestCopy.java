/*
 * Sends a copy of a request, without waiting for it, to a target service configured per
 * enterprise. `copy` reads the target and returns at once when none is set. Otherwise it creates
 * the shared pool on first use and submits a task. The task builds an internal URL from the nginx
 * config and sends the parameters there. Errors at both stages are only logged, so the caller
 * never sees a failed copy.
 */
package com.calnotor.ocp.common.util;

import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.rest.ServiceLogs;
import com.calnotor.ocp.common.sysparam.PropertiesCommon;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.util.StringUtils;

public class RequestCopy {

    /**
     * One pool is shared by all calls, and it is created lazily on the first copy that has a
     * target.
     */
    private static ThreadPoolExecutor executor;

    /**
     * Synchronised with its own null check, so concurrent first calls still create a single pool.
     */
    private synchronized static void initThreadPoolExecutor(){
        if (executor == null) {
            int corePoolSize = 4;
            int maxPoolSize = 8;
            long keepAliveTime = TimeUnit.SECONDS.toNanos(60);
            // Four core threads handle tasks. Extra threads, up to eight, start only when the
            // 50-slot queue is full, and they end after 60 seconds idle.
            BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>(50);
            ThreadFactory threadFactory = new NamedThreadFactory("RequestCopy-", false);
            // When eight threads are busy and 50 tasks are queued, `submit` throws
            // `RejectedExecutionException`, which `copy` catches and logs, so that copy is
            // dropped.
            RejectedExecutionHandler handler = new ThreadPoolExecutor.AbortPolicy();
            executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveTime,
                    TimeUnit.NANOSECONDS, workQueue, threadFactory, handler);
        }
    }


    public static void copy(String method,ServiceSession session,String param){
        try {
            ServiceSession serviceSession = session;
            // A null session is replaced by one built from 0L, so the config lookup and the task
            // still have a session.
            if (session == null){
                 serviceSession = new ServiceSession(0L);
            }
            // 未配置复制目标服务时不复制
            String copyToSrv = PropertiesCommon.CONFIG.REQ_COPY_TO_SERVICE.getVal(serviceSession.getEnt_id());
            if (StringUtils.isEmpty(copyToSrv)){
                return;
            }

            if (executor == null) {
                initThreadPoolExecutor();
            }
            submit(method,serviceSession,copyToSrv,param);
        }catch (Throwable th){
            ServiceLogs.debuglog("RequestCopy-submit-error","提交流量复制错误:{0}",0,th.getMessage());
        }
    }

    private static void submit(String method,ServiceSession session,String copyToSrv,String param){
        executor.submit(() -> {
            try {
                long entId = session.getEnt_id();
                String nginx = PropertiesCommon.CONFIG.NGINX_INSIDE.getVal(entId);
                String url = "http://"+nginx+"/"+ copyToSrv +"/rest?method="+method+"&ent_id="+entId;

                RestClientUtils.getRestUtils().sendRequest(session, url, param);
            }catch (Throwable th){
                // A failed send is only logged; there is no retry.
                ServiceLogs.debuglog("RequestCopy-error", "流量复制错误:{0}", 0, th.getMessage());
            }
        });
    }

    private static class NamedThreadFactory implements ThreadFactory {
        /**
         * The counter is static, so thread numbers stay unique across every factory instance,
         * giving names such as `RequestCopy- thread-1`.
         */
        private static AtomicInteger threadNumber = new AtomicInteger(1);
        private final String namePrefix;
        private final boolean daemon;

        public NamedThreadFactory(String namePrefix, boolean daemon) {
            this.namePrefix = namePrefix;
            this.daemon = daemon;
        }

        public NamedThreadFactory(String namePrefix) {
            this(namePrefix, false);
        }

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, namePrefix + " thread-" + threadNumber.getAndIncrement());
            thread.setDaemon(daemon);
            return thread;
        }
    }
}
