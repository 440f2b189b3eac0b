package com.calnotor.ocp.common.util;

import com.calnotor.ocp.common.cache.CacheUtils;

import java.util.Date;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.listeners.JobListenerSupport;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Two service instances (two Quartz schedulers) fire the same ConcurrentQuartz job at the same moment
 */
class ConcurrentQuartzTest {

    public static class Work {
        final AtomicInteger runs = new AtomicInteger();

        public void run() {
            runs.incrementAndGet();
        }
    }

    int fireTogether(String quartzId) throws Exception {
        Work work = new Work();
        CountDownLatch done = new CountDownLatch(2);
        Date at = new Date(System.currentTimeMillis() + 1500);
        Scheduler[] instances = new Scheduler[2];
        for (int i = 0; i < 2; i++) {
            ConcurrentQuartz job = new ConcurrentQuartz();
            job.setName("ftestJob");
            job.setTargetObject(work);
            job.setTargetMethod("run");
            job.setQuartzId(quartzId);
            job.setCacheUtils(CacheUtils.getRedisUtils());
            job.afterPropertiesSet();

            Properties p = new Properties();
            p.setProperty("org.quartz.scheduler.instanceName", "ftest" + i + System.nanoTime());
            p.setProperty("org.quartz.threadPool.threadCount", "1");
            p.setProperty("org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore");
            p.setProperty("org.quartz.scheduler.skipUpdateCheck", "true");
            Scheduler scheduler = new StdSchedulerFactory(p).getScheduler();
            scheduler.getListenerManager().addJobListener(new JobListenerSupport() {
                public String getName() { return "done"; }

                public void jobWasExecuted(JobExecutionContext context, JobExecutionException e) {
                    done.countDown();
                }
            });
            scheduler.scheduleJob(job.getObject(), TriggerBuilder.newTrigger().startAt(at).build());
            scheduler.start();
            instances[i] = scheduler;
        }
        assertTrue(done.await(30, TimeUnit.SECONDS));
        for (Scheduler s : instances) {
            s.shutdown(true);
        }
        return work.runs.get();
    }

    @Test
    void runsOnceWhenTwoInstancesFireTogether() throws Exception {
        String id = "FTEST:quartz:" + System.nanoTime();
        assertEquals(1, fireTogether(id));
        // the mark is removed after the run
        assertNull(CacheUtils.getRedisUtils().getData(id));
        // without a quartz id each instance runs it
        assertEquals(2, fireTogether(null));
    }
}
