package com.calnotor.ocp.common.distributedLock;

import com.calnotor.ocp.common.rest.ServiceLogs;
import com.calnotor.ocp.common.util.UniqueID;

import java.util.HashMap;

public abstract class AbstractDistributedLockHandle implements DistributedLockHandle{

    private final ThreadLocal<HashMap<String,Long>> LocalTransId = new ThreadLocal<HashMap<String,Long>>();

    /**
     * 获取本次请求ID
     * @return
     */
    protected Long newTransId(String key) {
    	if(LocalTransId != null 
    			&& LocalTransId.get() != null 
    					&& LocalTransId.get().containsKey(key)) {
    		// 可重入
    		return LocalTransId.get().get(key);
    	}
        return UniqueID.getUniqueID();
    }

    /**
     * 获取当前线程保存的请求Key上次设置的Id
     * @param key
     * @return
     */
    protected long getThisTransId(String key) {
    	HashMap<String,Long> trans = LocalTransId.get();
    	if(trans == null) return 0;
    	Long id = trans.get(key);
    	if(id == null) return 0;
        return id;
    }

    /**
     * 保存请求的TransId到线程中
     * @param id
     */
    protected void setThisTransId(String key,long id) {
    	HashMap<String,Long> trans = LocalTransId.get();
    	if(trans == null) {
    		trans = new HashMap<String,Long>();
    		LocalTransId.set(trans);
    	}
        trans.put(key,id);
    }
    
    /**
     * 锁定KEY
     *
     * @param key        锁定键值
     * @param lockExpire 锁定时间: 加锁成功时的key过期时间，如果锁定期间没有解锁，就会自动过期删除
     * @param waitMillSeconds 等待时间,加锁失败时的重试时间
     * @return 是否加锁成功
     */
    @Override
	public boolean tryLock(String key, int lockExpire, int waitMillSeconds) {
    	long id = newTransId(key);
    	boolean ok = doNaiveCachePut(key,id,lockExpire,waitMillSeconds);
    	if(!ok) {
    		return false;
    	}
    	setThisTransId(key,id);
    	return ok;
    }
    
    
    /**
     * 缓存设置
     *
     * @param key
     * @param id
     * @param lockExpire
     * @param waitMillSeconds
     * @return
     */
    public abstract boolean doNaiveCachePut(String key, long id, int lockExpire, int waitMillSeconds);

    /**
     * 解锁方法
     *
     * @param key 锁定键
     * @param waitTimeOut 释放锁的超时时间
     * @return 是否解锁成功
     */
    @Override
	public boolean unlock(String key,int waitTimeOut) {
        long id = getThisTransId(key);

        try {
        	long value = doNaiveCacheGet(key);
        	if(id != value || value == 0) {
                // 请求的TransId与保存的TransId值不同，说明锁已过期,并已有新的锁
                ServiceLogs.debuglog("DistributedLock","解锁时key["+key+"]的缓存ID不匹配,不做处理,["+id+"]-["+value+"]",0);
                return false;
            }
            doNaiveCacheDelete(key);
            return true;
        } catch (Exception e) {
            ServiceLogs.errLog("DistributedLock",e,"解锁是失败,key[{0}]",key);
            return false;
        }finally {
        	clearThisTransId(key);
        }
    }
    
    @Override
    public boolean unlock(String key) {    
    	return unlock(key,60);
    }
    
    
    /**
     * 强制解锁
     * @param key
     * @return
     */
    @Override
	public boolean forceUnlock(String key) {
    	try {
    		return doNaiveCacheDelete(key);
    	}catch (Exception x) {
    		   ServiceLogs.errLog("DistributedLock",x,"强制解锁时失败,key[{0}]",key);
		}
    	return false;
    }
    
    /**
     * 清空本线程的锁信息
     * @param key
     */
    protected void clearThisTransId(String key) {
    	HashMap<String,Long> trans = LocalTransId.get();
    	if(null != trans) {
    		trans.remove(key);
    		if(trans.isEmpty()) {
    			LocalTransId.remove();
    		}
    	}
    }
    
    
    public abstract boolean doNaiveCacheDelete(String key);
    
    public abstract long doNaiveCacheGet(String key);

}
