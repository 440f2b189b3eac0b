package com.calnotor.ocp.common.util;

import com.calnotor.ocp.common.exception.ServiceException;
import com.google.code.yanf4j.core.impl.StandardSocketOption;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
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

public class CacheUtilsMemcached extends CacheUtils{

	private MemcachedClientBuilder builder = null;
	
    private volatile MemcachedClient memcachedClient = null;
    
    private boolean reBuild = false;
    
    private String cfgFile = null;
    
    private int cachetime = -1;
    
    private CacheConfig config;
    
	public CacheConfig getConfig() {
		return config;
	}

	public void setConfig(CacheConfig config) {
		this.config = config;
	}

	public Logger logger = Logger.getLogger(CacheUtilsMemcached.class);
	
    public CacheUtilsMemcached() {
    	this(null);
    }
    
    public CacheUtilsMemcached(String config) {
    	this(config,-1);
    }
    
    public CacheUtilsMemcached(String config, int cachetime) {
    	this.cfgFile = config;
    	this.cachetime = cachetime;
    }
    
    private MemcachedClient getClient() throws FileNotFoundException, IOException {
    	MemcachedClient client = this.memcachedClient;
    	if (client == null) {
    		client = this.CreateBuilder();
    	}
    	return client;
    }
    
    @Override
    public String putData(String key, Object object, int timeout) {
    	MemcachedClient client = this.memcachedClient;
    	if (client == null) {
    		try {
    			client = this.CreateBuilder();
    		} catch (FileNotFoundException e) {
    			e.printStackTrace();
    			return null;
    		} catch (IOException e) {
    			e.printStackTrace();
        		return null;
    		}
    	}
        try{
        	if (timeout <0) {
        		timeout = this.cachetime > 0 ? this.cachetime : 0;
        	}
        	client.set(key, timeout, object);
        	return key;
        } catch (TimeoutException e) {
        	e.printStackTrace();
        	if (reBuild) {
	        	logger.warn("memcached Client ReBuild!!!!!!!!!!!");
	        	this.dropClient(client);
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
    public Object getData(String key) {
    	MemcachedClient client = this.memcachedClient;
    	if (client == null) {
        	try {
    			client = this.CreateBuilder();
    		} catch (FileNotFoundException e) {
    			e.printStackTrace();
    			return null;
    		} catch (IOException e) {
    			e.printStackTrace();
        		return null;
    		}
        }
    	
        Object result=null;
        try {
            result =  client.get(key);
            return result;
	    } catch (TimeoutException e) {
	    	e.printStackTrace();
	    	if (reBuild) {
		    	logger.warn("memcached Client ReBuild!!!!!!!!!!!");
		    	this.dropClient(client);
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
    public boolean deleteData(String key) {
    	MemcachedClient client = this.memcachedClient;
    	if (client == null) {
    		try {
    			client = this.CreateBuilder();
    		} catch (FileNotFoundException e) {
    			e.printStackTrace();
    			return false;
    		} catch (IOException e) {
    			e.printStackTrace();
        		return false;
    		}
        }
    	
        try {
            client.delete(key);
            return true;
            
        } catch (TimeoutException e) {
        	e.printStackTrace();
        	if (reBuild) {
	        	logger.warn("memcached Client ReBuild!!!!!!!!!!!");
	        	this.dropClient(client);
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

    /**
     * 超时后丢弃client以便重建: 关闭它(连接和线程); 别的线程已换上的新client保留
     */
    private synchronized void dropClient(MemcachedClient client) {
    	if (this.memcachedClient == client) {
    		this.builder = null;
    		this.memcachedClient = null;
    	}
    	try {
    		client.shutdown();
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
    }

    /**
     * Memcached客户端初始化
     * @throws java.io.FileNotFoundException
     * @throws java.io.IOException
     */
    public synchronized MemcachedClient  CreateBuilder() throws FileNotFoundException, IOException {
    	    	
    	if(this.memcachedClient!=null) {
    		return this.memcachedClient;
    	}
    	
    	String ini = null;
    	String ini0 = null;
    	boolean useconfig = false;
    	
    	if (this.config != null && StringUtils.isEmpty(cfgFile)) {
    		useconfig = true;
    	}else {
	    	if (StringUtils.isEmpty(this.cfgFile)) {
		    	//获取配置文件绝对路径
		    	String p = WebPathUtils.getWebRootClassPath();
		    	ini = p + "/memcached.ini"; 
		    	ini0 = p + "/conf/memcached.ini"; 
	    	} else if(this.cfgFile.startsWith("\\") || this.cfgFile.startsWith("/")){
	    		String p = WebPathUtils.getWebRootClassPath();
		    	ini = p + this.cfgFile; 
		    	ini0 = p + "/conf" + this.cfgFile; 
	    	} else {
	    		ini = this.cfgFile;
	    	}
    	}
        
    	String serverList = "localhost:11211"; //memcached服务器列表
        int iPoolSize = 10; //服务器连接池尺寸
        int iTimeOut = 5000; //操作超时时间(ms)
        int iMerge = 150;
        boolean bHeart = true;  //是否启动心跳包
        int iRcvBuf = 32; //接收缓存区大小(KB)
        int iSndBuf = 16; //发送缓存区大小(KB)
                
        File input = null;
        //检测配置文件是否存在
        if (!StringUtils.isEmpty(ini)) {
        	input = new File(ini); 
        	if(ini0 != null && !input.exists())
        	input = new File(ini0);
        }
        logger.info("memcached.ini path:"+ini); 
        
        if (useconfig || input == null || !input.exists()) {
        	if (!useconfig) {
                //没找到配置文件,使用默认参数
                logger.warn("memcached.ini not exits!");
                serverList = "localhost:11211";
                iPoolSize = 2;
                System.out.println("memcached server-地址:localhost:11211");			                
            } else {
        		serverList = this.config.serverList.trim();
        		serverList = serverList.replaceAll(";", " ");
        		iPoolSize = this.config.getPoolsize();
        		iRcvBuf = this.config.getRcvbuf();
        		iSndBuf = this.config.getSndbuf();
        		iTimeOut = this.config.getTimeout();
        		iMerge = this.config.getMerge();
        		bHeart = this.config.isHeart();
        		this.reBuild = this.config.isRebuild();
        	}
        } else {
	        //读取配置文件ini            
	        InputStream is = new FileInputStream(input);
	        Properties p = new Properties(); 
	    	p.load(is);  
	    	is.close();
	            	    	
	    	//获取服务器列表
	    	String sServer = p.getProperty("server");
	    	if(sServer != null) {
	    		sServer = sServer.replaceAll(";", " ");
	    		serverList = sServer.trim();
	    	}
	    	
	    	//服务器连接池尺寸
	    	String  sPoolSize = p.getProperty("poolsize");
	    	if(sPoolSize != null) {
	    		iPoolSize = Integer.parseInt(sPoolSize);
	    	}
	    	
	    	//接收缓存区大小(KB)
	    	String sRcvBuf = p.getProperty("rcvbuf");
	    	if(sRcvBuf != null) {
	    		iRcvBuf = Integer.parseInt(sRcvBuf);
	    	}
	    	
	    	//发送缓存区大小(KB)
	    	String sSndBuf = p.getProperty("sndbuf");
	    	if(sSndBuf != null) {
	    		iSndBuf = Integer.parseInt(sSndBuf);
	    	}
        	
	    	//操作超时时间(ms)  	
	    	String sTimeOut = p.getProperty("timeout");
	    	if(sTimeOut != null) {
	    		iTimeOut = Integer.parseInt(sTimeOut);
	    	}

	    	//合包尺寸
	    	String sMerge = p.getProperty("merge");
	    	if(sMerge != null) {
	    		iMerge = Integer.parseInt(sMerge);
	    	}

	    	//是否启动心跳包          
	    	String sHeart = p.getProperty("heart");  	    	    	
	    	if(sHeart != null)
	    	{
	    		bHeart = sHeart==null || !sHeart.equalsIgnoreCase("false");
	    	}
	    	
	    	//是否reBuild builder
	    	String re = p.getProperty("rebuild");  	    	    	
	    	if(re != null)
	    	{
	    		reBuild =  re!=null && re.equalsIgnoreCase("true");
	    	}
	    	
	    	logger.info("memcached server:" + serverList);
        }
                
        builder = new XMemcachedClientBuilder(AddrUtil.getAddresses(serverList)); 
     // 使用二进制传输协议
        builder.setCommandFactory(new BinaryCommandFactory());
        
        //设置连接池尺寸
        builder.setConnectionPoolSize(iPoolSize);
        
        //接收缓存区大小
        builder.setSocketOption(StandardSocketOption.SO_RCVBUF, iRcvBuf * 1024);

        //发送缓冲区大小
        builder.setSocketOption(StandardSocketOption.SO_SNDBUF, iSndBuf * 1024);     
        // 关闭TCP_NODELAY
        builder.setSocketOption(StandardSocketOption.TCP_NODELAY, false);                               
                
        //创建Cache客户端
        memcachedClient = builder.build();
        
        //操作超时时间(ms)
        memcachedClient.setOpTimeout(iTimeOut);     
        
        //合包尺寸，提高应用端性能
        if(iMerge <= 0) {
        	memcachedClient.setOptimizeMergeBuffer(false);
        }
        if(iMerge > 0) {
        	memcachedClient.setMergeFactor(iMerge);
        }        
    	       
        //是否启用心跳
        memcachedClient.setEnableHeartBeat(bHeart);    
        
        return memcachedClient;
	}

	@Override
	public boolean addData(String key, Object object, int timeout) {
		MemcachedClient client;
		try {
			client = this.getClient();
			return client.add(key, timeout , object);
		} catch (IOException e) {
			throw new ServiceException("30001", "Memcached创建错误!");
		} catch (TimeoutException e) {
			throw new ServiceException("30002", "执行Mem_AddData错误!");
		} catch (InterruptedException e) {
			throw new ServiceException("30002", "执行Mem_AddData错误!");
		} catch (MemcachedException e) {
			throw new ServiceException("30002", "执行Mem_AddData错误!");
		}
	}
	
	@Override
	public boolean tryLock(String lockKey, String lockId, int timeout, int waitTime) {
		return this.addData(lockKey, lockId, timeout);
	}

	@Override
	public int releaseLock(String lockKey, int timeout, String lockId) {
		try {
			//锁的值仍是lockId时才按读到的CAS值删除, 别人已取得的锁不删
			MemcachedClient client = this.getClient();
			GetsResponse<Object> lock = client.gets(lockKey);
			if (lock != null && lockId.equals(lock.getValue()) && client.delete(lockKey, lock.getCas(), client.getOpTimeout())) {
				return 1;
			}
		} catch (IOException | TimeoutException | InterruptedException | MemcachedException e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	
}
