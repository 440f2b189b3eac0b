/*
 * Wraps an xmemcached client behind the cache operations of the parent class, with put, get,
 * delete, compare-and-swap, add and prefix delete. Every operation reads the shared volatile
 * client field and, when it is null, calls the synchronized CreateBuilder, which builds the client
 * from an ini file, from the inherited config object or from local defaults. When the rebuild
 * switch is on, an operation that times out hands its client to dropClient, which clears the field
 * so the next call builds a new one. Prefix deletion lists keys over a separate raw socket to each
 * server with the text command lru_crawler metadump, then deletes the matches through the client.
 */
package com.calnotor.ocp.common.cache;

import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.WebPathUtils;
import com.google.code.yanf4j.core.impl.StandardSocketOption;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeoutException;

import net.rubyeye.xmemcached.GetsResponse;
import net.rubyeye.xmemcached.MemcachedClient;
import net.rubyeye.xmemcached.MemcachedClientBuilder;
import net.rubyeye.xmemcached.XMemcachedClientBuilder;
import net.rubyeye.xmemcached.command.BinaryCommandFactory;
import net.rubyeye.xmemcached.exception.MemcachedException;
import net.rubyeye.xmemcached.utils.AddrUtil;

import org.apache.log4j.Logger;
import org.springframework.util.StringUtils;

public class CacheUtilsMemcached extends CacheUtils implements Serializable
{
   /**
    * Kept only so that dropClient can clear it alongside the client, and replaced on each rebuild.
    */
   private MemcachedClientBuilder builder = null;
   
   /**
    * Read once into a local by every operation, so a concurrent dropClient nulling the field
    * cannot affect a call already in progress.
    */
   private volatile MemcachedClient memcachedClient = null;

   /**
    * Filled in by CreateBuilder from the rebuild key or config.isRebuild(), so it stays false
    * until a client has been built at least once.
    */
   private boolean reBuild = false; //超时后是否丢弃client以便重建的开关
   
   /**
    * Either empty, a path starting with a slash or backslash that is resolved under the web root
    * class path, or a path that is used as it stands.
    */
   private String cfgFile = null;
    
   /**
    * The default expiry for putData and putbyCas when a caller passes a negative timeout. A value
    * of 0 or below makes that default 0.
    */
   private int    cachetime = -1;

   public Logger logger = Logger.getLogger(CacheUtilsMemcached.class);
   
   public CacheUtilsMemcached() {
   	 this(null);
   }
   
   public CacheUtilsMemcached(String config) {
   	  this(config,-1);
   }
   
   /**
    * Only stores the settings, and the client is built lazily on the first operation.
    */
   public CacheUtilsMemcached(String config,int cachetime) {
   	 cfgFile = config;
   	 this.cachetime = cachetime;
   }

   /**
    * Unlike the public operations, this lets creation errors reach the caller, which deleteBatch
    * and AddData rely on.
    */
   private MemcachedClient getClient() throws FileNotFoundException, IOException{
       MemcachedClient mem = memcachedClient;
       if(mem == null) {
          mem = CreateBuilder();
       }
       return mem;
   }
   
   /*
    * 写入Memcached里数据
    * */
   @Override
   public String putData(String key,Object object,int timeout) {
   	    MemcachedClient mem = memcachedClient;
   	    if(mem == null) {
   	    	try {
   	    		mem = CreateBuilder();
   	    	} catch (FileNotFoundException e) {
   	    		e.printStackTrace();
   	    		return null;
   	    	} catch (IOException e) {
   	    		e.printStackTrace();
   	    		return null;
   	    	}
   	    }

   	 	try {
   	 		// For example, timeout -1 with cachetime 3600 stores for 3600 seconds, while timeout
   	 		// -1 with cachetime -1 stores with 0.
   	 		if(timeout < 0){
   	 			// 缺省使用系统的缓存时间
   	 			timeout = (cachetime > 0 ? cachetime : 0);
   	 		}
			mem.set(key,timeout,object);
			return key;
		} catch (TimeoutException e) {
			e.printStackTrace();
			// Only timeouts trigger a rebuild, while interrupts and server errors just return null
			// and keep the client.
			if(reBuild) {
				logger.warn("memcached Client ReBuild!!!!!!!!!!!");
				dropClient(mem);
			}
			return null;
		} catch (InterruptedException e) {
			e.printStackTrace();
			return null;
		} catch (MemcachedException e) {
			e.printStackTrace();
			return null;
		} 
   }
   
   /*
    * 根据Key从Memcached里获取数据
    * */
@Override
public Object getData(String key) {
	  MemcachedClient mem = memcachedClient;
	  if(mem == null) {
	    	try {
	    		mem = CreateBuilder();
	    	} catch (FileNotFoundException e) {
	    		e.printStackTrace();
	    		return null;
	    	} catch (IOException e) {
	    		e.printStackTrace();
	    		return null;
	    	}
	    }
	  	try {
	  		// Returns null both for a missing key and for any failure, so callers cannot tell the
	  		// two apart.
	  		return mem.get(key);
		} catch (TimeoutException e) {
			e.printStackTrace();
			if(reBuild) {
				logger.warn("memcached Client ReBuild!!!!!!!!!!!");
				dropClient(mem);
			}
			return null;
		} catch (InterruptedException e) {
			e.printStackTrace();
			return null;
		} catch (MemcachedException e) {
			e.printStackTrace();
			return null;
		}
}

/*
 * 删除Memcached里数据
 * */
@Override
public boolean deleteData(String key) {
	  MemcachedClient mem = memcachedClient;
	  if(mem == null) {
	    	try {
	    		mem = CreateBuilder();
	    	} catch (FileNotFoundException e) {
	    		e.printStackTrace();
	    		return false;
	    	} catch (IOException e) {
	    		e.printStackTrace();
	    		return false;
	    	}
	    }

	  	try {
			// The boolean result of delete is ignored, so deleting a missing key still reaches the
			// true return below.
			mem.delete(key);
		} catch (TimeoutException e) {
			e.printStackTrace();
			if(reBuild) {
				logger.warn("memcached Client ReBuild!!!!!!!!!!!");
				dropClient(mem);
			}
			return false;
		} catch (InterruptedException e) {
			e.printStackTrace();
			return false;
		} catch (MemcachedException e) {
			e.printStackTrace();
			return false;
		} 
		return true;
}

/*
 * 超时后丢弃client以便重建: 关闭它(连接和线程); 别的线程已换上的新client保留
 * */
   private synchronized void dropClient(MemcachedClient mem) {
   	   // The field is cleared only when it still holds the timed-out client, so a client that
   	   // another thread has already rebuilt is kept. The passed client is shut down in either
   	   // case.
   	   if(memcachedClient == mem) {
   	   	  builder = null;
   	   	  memcachedClient = null;
   	   }
   	   try {
   	   	  mem.shutdown();
   	   } catch (IOException e) {
   	   	  e.printStackTrace();
   	   }
   }

/*
 * MemCached创建函数。
 * */
   public synchronized MemcachedClient CreateBuilder() throws FileNotFoundException, IOException {
   	   // This is the second check of double-checked creation: a thread that waited on the lock
   	   // returns the client built by the thread before it.
   	   if(memcachedClient != null) {
   	   	  return memcachedClient;
   	   }
   	   	
   	   String ini = null, ini0 = null;
   	   boolean useconfig = false; //使用xml配置
   	    
   	   // The inherited config object is used only when no file was given, so a non-empty cfgFile
   	   // always wins.
   	   if(config != null && StringUtils.isEmpty(cfgFile)) {
   	   	  useconfig = true;
   	   } else {
   	      if(StringUtils.isEmpty(cfgFile)) {
	       		String p = WebPathUtils.getWebRootClassPath();
	       		// With no file given, it tries classpath/memcached.ini first and then
	       		// classpath/conf/memcached.ini.
	       		ini = p + "/memcached.ini";
	       		ini0 = p + "/conf/memcached.ini";
   	      }else if(cfgFile.startsWith("\\") || cfgFile.startsWith("/")) {
	   	   		String p = WebPathUtils.getWebRootClassPath();
	            ini = p+cfgFile;
	            ini0 = p+"/conf"+cfgFile;
       	  } else {
       	   	// A path without a leading slash gets no conf fallback, because ini0 stays null.
       	   	ini = cfgFile;
       	  }
   	   }

       String serverList = "localhost:11211";   /*服务器地址*/
       int iPoolSize     = 10;     /*最大连接池数*/
       int iTimeOut      = 5000;   /*超时时间ms*/
       int iMerge        = 150;    /*Merge 阈值*/
       boolean bHeart    = true;   /*是否启动heartbeat*/
       int iRcvBuf       = 32;     /*单位kb*/ 
       int iSndBuf       = 16;
       
       File input = null;
       if(!StringUtils.isEmpty(ini)) {
       	  input = new File(ini);
       	  //如果无法定位memcache.ini,采用默认路径尝试加载一次
       	  if(ini0 != null && !input.exists()) {
       	  	 input = new File(ini0);
       	  }
       }
       logger.info("memcached.ini path:"+ini);
       // Properties keys read here are server, poolsize, rcvbuf, sndbuf, timeout, merge, heart and
       // rebuild. Any key that is absent keeps the default set above.
       if(!useconfig && input != null && input.exists()) {
       	    InputStream is = new FileInputStream(input); 
		    	Properties p = new Properties();
		    	p.load(is);
		    	is.close();
		    	
		    	String sServer = p.getProperty("server");
		    	if(sServer != null) {
		    		// Turns a semicolon list into the space-separated form AddrUtil.getAddresses
		    		// parses, for example "a:11211;b:11211" becomes "a:11211 b:11211".
		    		sServer = sServer.replaceAll(";", " ");
		    		serverList = sServer.trim();
		    	}
		    	String sPoolSize = p.getProperty("poolsize");
		    	if(sPoolSize != null) iPoolSize = Integer.parseInt(sPoolSize);
		    	String sRcvBuf = p.getProperty("rcvbuf");
            if(sRcvBuf != null) iRcvBuf = Integer.parseInt(sRcvBuf);
		    	String sSndBuf = p.getProperty("sndbuf");
            if(sSndBuf != null) iSndBuf = Integer.parseInt(sSndBuf);
		    	String sTimeOut = p.getProperty("timeout");
		    	if(sTimeOut != null) iTimeOut = Integer.parseInt(sTimeOut);
		    	String sMerge = p.getProperty("merge");
		    	if(sMerge != null) iMerge = Integer.parseInt(sMerge);
		    	String sHeart = p.getProperty("heart");
		    	// Heartbeat stays on for any value except "false", while rebuild below is on only
		    	// for "true".
		    	if(sHeart != null) bHeart = (sHeart != null && !sHeart.equalsIgnoreCase("false"));
		    	String re =  p.getProperty("rebuild");
		    	if(re != null) reBuild = (re != null && re.equalsIgnoreCase("true"));
		    	logger.info("memcached server:"+serverList);
       } else {
       	 	if(useconfig) {
       	 		serverList = config.getServerList().trim();
   		    	serverList = serverList.replaceAll(";", " ");
   		    	iPoolSize = config.getPoolsize();
		    	iRcvBuf = config.getRcvbuf();
		 		iSndBuf = config.getSndbuf();
		    	iTimeOut = config.getTimeout();
		    	iMerge = config.getMerge();
		    	bHeart = config.isHeart();
		    	reBuild = config.isRebuild();
		    	
       	 	} else {
       	 	  logger.warn("memcached.ini not exits!");
		      // With neither an ini file nor a config object, it connects to a local server with a
		      // pool of only 2 connections.
		      serverList = "localhost:11211";
		      iPoolSize  = 2;
		      System.out.println("memcached server-地址:localhost:11211");
	   	    }
       }

      	builder = new XMemcachedClientBuilder(AddrUtil.getAddresses(serverList));
      	builder.setCommandFactory(new BinaryCommandFactory());
		builder.setConnectionPoolSize(iPoolSize);
		// The buffer settings are given in KB, so the default of 32 becomes 32768 bytes.
		builder.setSocketOption(StandardSocketOption.SO_RCVBUF, iRcvBuf * 1024); //接收buff大小
		builder.setSocketOption(StandardSocketOption.SO_SNDBUF, iSndBuf * 1024); //发送buff大小
		builder.setSocketOption(StandardSocketOption.TCP_NODELAY, false); //启用nagle算法
      	// The field is assigned here, before the timeout, merge and heartbeat settings below are
      	// applied to the client.
      	memcachedClient = builder.build();
      	memcachedClient.setOpTimeout(iTimeOut);
		// A merge value of 0 or below turns off merge-buffer optimisation, while a positive value
		// sets the merge factor instead.
		if(iMerge <= 0) {
            memcachedClient.setOptimizeMergeBuffer(false); //不启动buffer优化
		}
		if(iMerge > 0) {
		    memcachedClient.setMergeFactor(iMerge);
		}
		
        memcachedClient.setEnableHeartBeat(bHeart);
      
      return memcachedClient;
   }
    
   /*
    * 获取Memcached对象的唯一ID
    * */
@Override
public long getCasValue(String key) {
	MemcachedClient mem = memcachedClient;
	if(mem == null) {
    	try {
    		mem = CreateBuilder();
    	} catch (FileNotFoundException e) {
    		e.printStackTrace();
    		return -1;
    	} catch (IOException e) {
    		e.printStackTrace();
    		return -1;
    	}
    }

	try {
		GetsResponse res = mem.gets(key);
		// A missing key gives 0 and a failure gives -1, so callers can tell the two cases apart.
		if(res == null) return 0;
		return res.getCas();
	} catch (TimeoutException e) {
		e.printStackTrace();
		if(reBuild) {
			logger.warn("memcached Client ReBuild!!!!!!!!!!!");
			dropClient(mem);
		}
		return -1;
	} catch (InterruptedException e) {
		e.printStackTrace();
		return -1;
	} catch (MemcachedException e) {
		e.printStackTrace();
		return -1;
	}
	
}

/*
 *通过检查Memcached对象的唯一ID来更新Memcached中的数据
 * */
@Override
public boolean putbyCas(String key,Object object,int timeout,long casvalue) {
	MemcachedClient mem = memcachedClient;
	if(mem == null) {
    	try {
    		mem = CreateBuilder();
    	} catch (FileNotFoundException e) {
    		e.printStackTrace();
    		return false;
    	} catch (IOException e) {
    		e.printStackTrace();
    		return false;
    	}
    }
	try {
		if(timeout < 0){
			// 缺省使用系统的缓存时间
			timeout = (cachetime > 0 ? cachetime : 0);
		}
		// Returns false both when the CAS value no longer matches and on any failure.
		return mem.cas(key,timeout,object,casvalue);
	} catch (TimeoutException e) {
		e.printStackTrace();
		if(reBuild) {
			logger.warn("memcached Client ReBuild!!!!!!!!!!!");
			dropClient(mem);
		}
		return false;
	} catch (InterruptedException e) {
		e.printStackTrace();
		return false;
	} catch (MemcachedException e) {
		e.printStackTrace();
		return false;
	} 
	
	
}


   @Override
   public Object getCacheType() {
   	  // An identifier for the backend, not a class.
   	  return "memcached";
   }

/*
 * 删除以key开头的数据: 用文本命令 lru_crawler metadump all 列出每台服务器的key(memcached 1.6)
 * */
@Override
public int deleteBatch(String key) {
	int count = 0;
	try {
		MemcachedClient mem = getClient();
		// Servers are handled one after another. An exception on one server stops the loop, and
		// count keeps only the deletions already made.
		for (InetSocketAddress server : mem.getAvailableServers()) {
			List<String> keys;
			//爬虫正忙(另一个metadump未结束)时稍后重试
			for (int i = 0; (keys = listKeys(server, key, (int) mem.getOpTimeout())) == null && i < 50; i++) {
				Thread.sleep(100);
			}
			if (keys == null) {
				throw new IOException(server + " lru_crawler busy");
			}
			for (String k : keys) {
				// Counts only the keys this call actually removed, so a key that expired or was
				// deleted meanwhile is not counted.
				if (mem.delete(k)) {
					count++;
				}
			}
		}
	} catch (IOException | TimeoutException | InterruptedException | MemcachedException e) {
		logger.error("memcached deleteBatch " + key + " error", e);
	}
	return count;
}

/*
 * 服务器上以prefix开头的key, 爬虫正忙时返回null
 * */
private List<String> listKeys(InetSocketAddress server, String prefix, int timeout) throws IOException {
	List<String> keys = new ArrayList<String>();
	// A fresh socket is opened for each listing, because the client's pooled connections use the
	// binary protocol and cannot carry this text command.
	try (Socket socket = new Socket(server.getAddress(), server.getPort())) {
		// The client's operation timeout also limits each read, so a stalled dump ends with an
		// IOException.
		socket.setSoTimeout(timeout);
		socket.getOutputStream().write("lru_crawler metadump all\r\n".getBytes(StandardCharsets.US_ASCII));
		BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
		// Reading stops at END or when the server closes the stream. A truncated dump therefore
		// returns the keys read so far.
		for (String line = reader.readLine(); line != null && !line.equals("END"); line = reader.readLine()) {
			if (line.startsWith("BUSY")) {
				return null;
			}
			if (!line.startsWith("key=")) {
				// Any other line, such as an error reply, aborts the listing instead of being
				// skipped.
				throw new IOException(server + " lru_crawler metadump: " + line);
			}
			//key 为 URI 编码
			String k = URLDecoder.decode(line.substring(4, (line + " ").indexOf(' ')), "UTF-8");
			if (k.startsWith(prefix)) {
				keys.add(k);
			}
		}
	}
	return keys;
}

@Override
public GetsResponse getCasData(String key) {
	MemcachedClient mem = memcachedClient;
	if(mem == null) {
    	try {
    		mem = CreateBuilder();
    	} catch (FileNotFoundException e) {
    		e.printStackTrace();
    		return null;
    	} catch (IOException e) {
    		e.printStackTrace();
    		return null;
    	}
    }

	try {
		return mem.gets(key);
	} catch (TimeoutException e) {
		e.printStackTrace();
		if(reBuild) {
			logger.warn("memcached Client ReBuild!!!!!!!!!!!");
			dropClient(mem);
		}
		return null;
	} catch (InterruptedException e) {
		e.printStackTrace();
		return null;
	} catch (MemcachedException e) {
		e.printStackTrace();
		return null;
	}
}

@Override
public boolean AddData(String key, Object object, int timeout) {
	// Unlike the other operations, failures throw ServiceException instead of returning a sentinel
	// value.
	boolean added = true;
	MemcachedClient mem = null;
	try {
		mem	= getClient();
	} catch (IOException e) {
		throw new ServiceException("30001", "Memcached创建错误!");
	}
	try {
		// The timeout is passed as given, without the cachetime default that putData applies to
		// negative values.
		added = mem.add(key,timeout, object);//Add只有key不存在增加,存在就保持不变
	} catch (TimeoutException | InterruptedException | MemcachedException e) {
		throw new ServiceException("30002", "执行Mem_AddData错误!");
	}
	return added;
}

}
