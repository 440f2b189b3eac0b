/*
 * Wraps every method annotated with DLock. It resolves a lock key through
 * DistributedLockKeyHandle, acquires the lock through DistributedLockHandle, runs the method, and
 * releases the lock afterwards. Each failure before the method runs is reported as its own
 * exception type, and the method is not invoked in those cases.
 */
package com.calnotor.ocp.common.distributedLock;

import com.calnotor.common.utils.ServiceLogs;
import com.calnotor.ocp.common.distributedLock.exception.DistributedLockCacheException;
import com.calnotor.ocp.common.distributedLock.exception.DistributedLockGetKeyException;
import com.calnotor.ocp.common.distributedLock.exception.DistributedLockIsExistException;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 切面
 */
@Aspect
@Component
public class DistributedLockAspect {

    @Autowired
    DistributedLockHandle lockHandle;

    @Autowired
    DistributedLockKeyHandle keyHandle;

    /**
     * 匹配所有项目中带@DLock标签的方法
     */
    @Around("@annotation(around)")
    public Object round(ProceedingJoinPoint point, DLock around) throws Throwable {
        ServiceLogs.debug("DistributedLock","开始执行",0L);
        String lockKey = "";
        //获取分布式锁的上锁维度信息
        try {
            lockKey = keyHandle.getKey(point,around);
        }catch (Exception e){
            ServiceLogs.error("DistributedLock",e,"获取锁的key失败",0L);
            // If the key cannot be resolved, nothing is locked and the method is not invoked.
            throw new DistributedLockGetKeyException("50000","获取锁的key失败[{0}]",e.getMessage());
        }

        ServiceLogs.debug("DistributedLock","获取到Key:" + lockKey,0L);
        //获取缓存过期时间
        int lockExpire = around.lockExpire();
        //尝试获取缓存锁
        DLockInfo lock = null;
        try {
            // lockExpire is given in seconds and waitMillSeconds in milliseconds.
            lock = lockHandle.tryLock(lockKey,lockExpire,around.waitMillSeconds());
        }catch (Exception e){
            ServiceLogs.error("DistributedLock",e,"获取锁失败[{0}]",0L,lockKey);
            throw new DistributedLockCacheException("50000","获取锁失败[{0}]",lockKey);
        }

        // A null lock means the key is held elsewhere or the wait ran out. The method is skipped
        // and no unlock is needed.
        if(lock == null){
            //上锁失败
            throw new DistributedLockIsExistException("50000","获取锁失败[{0}]",lockKey);
        }

        //调用业务功能,返回业务处理结果
        Object result = null;
        try {
            // The unlock in finally runs even when the method throws. In that case the exception
            // propagates, and the result is returned only on normal completion.
            result = point.proceed();
        }
        finally {
            //解锁
            lockHandle.unlock(lock);
        }
        return result;
    }

}
