/*
 * Implements a reentrant, per-thread distributed lock on top of cache put, get and delete
 * operations that subclasses supply. For each key, a thread keeps the id it wrote into the cache
 * and a count of nested acquisitions beyond the first. A nested tryLock writes the same id again.
 * Only the outermost unlock compares the cached value with that id before deleting, while
 * forceUnlock deletes with no check.
 */
package com.calnotor.ocp.common.distributedLock;

import com.calnotor.ocp.common.rest.ServiceLogs;
import com.calnotor.ocp.common.util.UniqueID;

import java.util.HashMap;

public abstract class AbstractDistributedLockHandle implements DistributedLockHandle
{
    /**
     * Per-thread map from key to the id this thread wrote for it; setThisTransId creates it lazily
     * and clearThisTransId drops it once empty.
     */
    private final ThreadLocal<HashMap<String, Long>> LocalTransId = new ThreadLocal<>();

    // 本线程重入加锁的次数(不含最外层)
    private final ThreadLocal<HashMap<String, Integer>> LocalReenter = ThreadLocal.withInitial(HashMap::new);

    /**
     * Reusing the held id means a nested acquisition writes the value the outer one wrote, so the
     * comparison in unlock still matches.
     */
    protected Long newTransId(String key)
    {
        if (LocalTransId != null && LocalTransId.get() != null && LocalTransId.get().containsKey(key))
            return LocalTransId.get().get(key);

        return UniqueID.getUniqueID();
    }

    protected long getThisTransId(String key)
    {
        HashMap<String, Long> trans = LocalTransId.get();
        if (trans != null && trans.containsKey(key) && trans.get(key) != null)
            return trans.get(key);
        // Zero means this thread holds no id for the key, and unlock never deletes when the ids
        // are zero.
        return 0;
    }

    protected void setThisTransId(String key, long id)
    {
        HashMap<String, Long> trans = LocalTransId.get();
        if (trans == null)
        {
            trans = new HashMap<>();
            LocalTransId.set(trans);
        }
        trans.put(key, id);
    }

    @Override
    public boolean tryLock(String key, int lockExpire, int waitMillSeconds)
    {
        long id = this.newTransId(key);
        // Checked before the put, so a first acquisition is not counted; locking a key twice
        // leaves a count of 1.
        boolean held = this.getThisTransId(key) != 0;
        boolean ok = this.doNaiveCachePut(key, id, lockExpire, waitMillSeconds);
        if (!ok)
            return false;

        if (held)
            this.LocalReenter.get().merge(key, 1, Integer::sum);

        this.setThisTransId(key, id);
        return ok;
    }

    /**
     * 在缓存中写入 key=id
     *
     * @param key             key
     * @param id              id
     * @param lockExpire      lockExpire
     * @param waitMillSeconds waitMillSeconds
     * @return bool
     */
    public abstract boolean doNaiveCachePut(String key, long id, int lockExpire, int waitMillSeconds);

    @Override
    public boolean unlock(String key, int lockExpire)
    {
        long id = this.getThisTransId(key);
        // Each inner unlock uses up one count and returns true without touching the cache; with a
        // count of 1, the first unlock removes the entry and the second reaches the delete.
        Integer inner = this.LocalReenter.get().remove(key);
        if (inner != null)
        {
            // 重入的内层解锁,锁仍归外层持有
            if (inner > 1)
                this.LocalReenter.get().put(key, inner - 1);
            return true;
        }
        try
        {
            long value = this.doNaiveCacheGet(key);
            if (id == value && value != 0)
            {
                return this.doNaiveCacheDelete(key, id);
            }
            else
            {
                ServiceLogs.debuglog("DistributedLock", "解锁时key[" + key + "]的缓存ID不匹配,不做处理,["
                        + id + "]-[" + value + "]", 0);
                return false;
            }
        }
        catch (Exception e)
        {
            ServiceLogs.errLog("DistributedLock", e, "解锁是失败,key[{0}]", key);
            return false;
        }
        finally
        {
            // Runs after a match, a mismatch or an exception, so once an outermost unlock returns,
            // this thread no longer holds an id for the key.
            this.clearThisTransId(key);
        }
    }

    @Override
    public boolean unlock(String key)
    {
        return this.unlock(key, 60);
    }

    /**
     * 强制解锁
     * @param key key
     * @return boolean
     */
    @Override
    public boolean forceUnlock(String key)
    {
        try
        {
            return this.doNaiveCacheDelete(key);
        }
        catch (Exception x)
        {
            ServiceLogs.errLog("DistributedLock", x, "强制解锁时失败,key[{0}]", key);
            return false;
        }
    }

    protected void clearThisTransId(String key)
    {
        HashMap<String, Long> trans = this.LocalTransId.get();
        if (null != trans)
        {
            trans.remove(key);
            // Removing the ThreadLocal value once no keys remain keeps an empty map from staying
            // attached to the thread.
            if (trans.isEmpty())
                this.LocalTransId.remove();
        }
    }

    public abstract boolean doNaiveCacheDelete(String key);

    /**
     * 缓存值仍为 id 时删除 key, 比较和删除须为一个原子操作(锁已过期并被别人取得时不删)
     */
    public abstract boolean doNaiveCacheDelete(String key, long id);

    public abstract long doNaiveCacheGet(String key);

}
