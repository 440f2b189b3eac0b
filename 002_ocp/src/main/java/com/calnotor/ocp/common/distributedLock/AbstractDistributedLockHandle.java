/*
 * Provides reentrant distributed locking over a key-value cache, with subclasses supplying the
 * primitives: a timed put, a read, a delete and a compare-and-delete. Each thread keeps
 * ThreadLocal maps from lock key to the id it wrote and to how many inner reentrant acquisitions
 * it made. On reentry, tryLock passes the thread's existing id to doNaiveCachePut and counts the
 * extra level. unlock peels inner levels off locally. Only the outermost release compares the
 * cached id with its own, deletes through the id-checked call, and then clears the thread's id.
 */
package com.calnotor.ocp.common.distributedLock;

import com.calnotor.ocp.common.rest.ServiceLogs;
import com.calnotor.ocp.common.util.UniqueID;

import java.util.HashMap;

public abstract class AbstractDistributedLockHandle implements DistributedLockHandle{

    /**
     * This map is created lazily by setThisTransId and dropped by clearThisTransId once it is
     * empty.
     */
    private final ThreadLocal<HashMap<String,Long>> LocalTransId = new ThreadLocal<HashMap<String,Long>>();

    //本线程重入加锁的次数(不含最外层)
    private final ThreadLocal<HashMap<String,Integer>> LocalReenter = ThreadLocal.withInitial(HashMap::new);

    /**
     * 获取本次请求ID
     * @return
     */
    protected Long newTransId(String key) {
    	// When this thread already holds an id for the key, that same id is reused, so the cached
    	// value stays equal to what unlock later compares against.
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
    	// A result of 0 means the thread holds nothing for the key; any nonzero id is read as
    	// ownership.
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
    	// held must be read before setThisTransId below, or the first acquisition would be counted
    	// as a reentry.
    	boolean held = getThisTransId(key) != 0;
    	boolean ok = doNaiveCachePut(key,id,lockExpire,waitMillSeconds);
    	// On failure no thread-local state changes, so the outer hold and its count stay as they
    	// were.
    	if(!ok) {
    		return false;
    	}
    	if(held) {
    		// Only inner levels are counted. The first lock adds no entry, the second sets 1, and
    		// the third sets 2.
    		LocalReenter.get().merge(key, 1, Integer::sum);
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
        Integer inner = LocalReenter.get().remove(key);
        if(inner != null) {
        	// 重入的内层解锁,锁仍归外层持有
        	if(inner > 1) LocalReenter.get().put(key, inner - 1);
        	return true;
        }

        try {
        	long value = doNaiveCacheGet(key);
        	// A cached 0 is treated as no lock present. A different id means this thread's lock
        	// expired and another owner holds the key, so it is left alone.
        	if(id != value || value == 0) {
                // 请求的TransId与保存的TransId值不同，说明锁已过期,并已有新的锁
                ServiceLogs.debuglog("DistributedLock","解锁时key["+key+"]的缓存ID不匹配,不做处理,["+id+"]-["+value+"]",0);
                return false;
            }
            // The id-checked delete keeps a lock taken over between the read and the delete from
            // being removed.
            return doNaiveCacheDelete(key,id);
        } catch (Exception e) {
            ServiceLogs.errLog("DistributedLock",e,"解锁是失败,key[{0}]",key);
            return false;
        }finally {
        	// The thread's id is cleared even after a mismatch or an exception, so the next
        	// tryLock starts a fresh acquisition.
        	clearThisTransId(key);
        }
    }
    
    @Override
    public boolean unlock(String key) {    
    	// Delegates to the two-argument unlock with a timeout of 60.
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
    		// Deletes the key whatever id it holds, and leaves this thread's stored id and reentry
    		// count untouched.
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
    			// Removing the ThreadLocal entry once no keys remain keeps an empty map off pooled
    			// threads.
    			LocalTransId.remove();
    		}
    	}
    }
    
    
    public abstract boolean doNaiveCacheDelete(String key);

    /**
     * 缓存值仍为 id 时删除 key, 比较和删除须为一个原子操作(锁已过期并被别人取得时不删)
     */
    public abstract boolean doNaiveCacheDelete(String key, long id);
    
    public abstract long doNaiveCacheGet(String key);

}
