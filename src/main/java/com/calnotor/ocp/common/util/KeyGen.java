/*
 * Hands out increasing long numbers per ent_id under one rule id, reserving them in blocks from
 * GlobRuleSrv.getlast and counting up in memory from the value it returns. getNext first tries a
 * block the current thread reserved with getbatch, then falls back to a Key shared by all threads
 * in mapkey. Each Key tracks its position in cur and its remaining reserved count in cachenum.
 */
package com.calnotor.ocp.common.util;

import com.calnotor.ocp.common.component.GlobRuleSrv;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class KeyGen{
	
	/**
	 * Holds one shared Key per ent_id, created lazily with defaultcachenum; a later
	 * setDefaultcachenum only affects keys created afterwards.
	 */
	private Map<Long,Key> mapkey = new ConcurrentHashMap<Long,Key>();
	
	/**
	 * Holds at most one batch per thread, used only for the ent_id passed to the last getbatch on
	 * that thread.
	 */
	private ThreadLocal<Key> ThreadLocalKey = new ThreadLocal<Key>();

	private String ruleid;
	
	private long defaultcachenum = 20;
	
	private GlobRuleSrv globrulesrv;
	
	public KeyGen(String ruleid,long defaultcachenum,GlobRuleSrv globrulesrv) {
		this.ruleid = ruleid;
		this.defaultcachenum = defaultcachenum;
		this.globrulesrv = globrulesrv;
	}
	
	
	
	public void setGlobrulesrv(GlobRuleSrv globrulesrv) {
		this.globrulesrv = globrulesrv;
	}


	public void setDefaultcachenum(long defaultcachenum) {
		this.defaultcachenum = defaultcachenum;
	}

	//缓存类
	private class Key {
		
		private long cachenum = 0;
		
		private long cur = 0;
		
		private GlobRuleSrv globrulesrv;
		
		/**
		 * True for thread-local batches, which never refill: once used up they return 0 so the
		 * caller switches to the shared key.
		 */
		boolean iblocal;
		
		private long defaultcachenum;
		
		private long ent_id;
		
		public Key(long defaultcachenum,GlobRuleSrv globrulesrv,boolean iblocal,long ent_id) {
			this.defaultcachenum = defaultcachenum;
			this.globrulesrv = globrulesrv;
			this.iblocal = iblocal;
			this.ent_id = ent_id;
		}

		public long getCachenum() {
			return cachenum;
		}

		public void setCachenum(long cachenum) {
			this.cachenum = cachenum;
		}

		public synchronized void setCur(long cur) {
			this.cur = cur;
		}

		public synchronized long getNext() {
			// With 20 reserved and getlast returning 100, calls yield 101 to 120, then the next
			// call reserves again.
			if (cachenum <= 0) {
				// cur is still 0 only on the first call, so a local key reserves exactly one
				// block.
				if (iblocal && cur != 0)
					return 0;
				cur = getdblastno(ent_id,defaultcachenum);
				cachenum = defaultcachenum;
			}
			cur++;
			cachenum--;
			return cur;
		}
		
		private long getdblastno(long ent_id,long cachenum) {
			return globrulesrv.getlast(ent_id,ruleid,"#","#",cachenum);
		}
	}
	
	public String getRuleid() {
		return ruleid;
	}

	public void setRuleid(String ruleid) {
		this.ruleid = ruleid;
	}

	/**
	 * Zero from the thread-local path means this thread has no usable batch for this ent_id.
	 */
	public long getNext(long ent_id) {
		long next = getThreadLocalNext(ent_id);
		if (next == 0)
			next = getpubnext(ent_id);
		return next;
	}
	
	public void getbatch(long ent_id,long cachenum) {
		ThreadLocalKey.set(getnewkey(ent_id,cachenum, true));
	}
	
	private long getdblastno(long ent_id,long cachenum) {

		return globrulesrv.getlast(ent_id,ruleid,"#","#",cachenum);
	}

	private long getpubnext(long ent_id) {
		return getpubkey(ent_id).getNext();
	}
	
	private long getThreadLocalNext(long ent_id) {
		Key thiskey = getThreadLocalKey(ent_id);
		if (null == thiskey)
			return 0;
		return thiskey.getNext();
	}
	
	private Key getnewkey(long ent_id,long cachenum,boolean iblocal) {
		return new Key(cachenum,globrulesrv,iblocal,ent_id);
	}

	private Key getThreadLocalKey(long ent_id) {
		Key localkey = ThreadLocalKey.get();
		if (null == localkey || localkey.ent_id != ent_id)
			return null;
		return localkey;
	}

	private Key getpubkey(long ent_id) {
		Key thiskey = mapkey.get(ent_id);
		if (null == thiskey)
			thiskey = putkeytomap(ent_id);
		return thiskey;
	}

	/**
	 * Checks the map again under the lock so concurrent first calls for one ent_id share a single
	 * Key.
	 */
	private synchronized Key putkeytomap(long ent_id) {
		Key thiskey = mapkey.get(ent_id);
		if (null == thiskey) {
			thiskey = getnewkey(ent_id,defaultcachenum, false);
			mapkey.put(ent_id, thiskey);
		}
		return thiskey;
	}
}
