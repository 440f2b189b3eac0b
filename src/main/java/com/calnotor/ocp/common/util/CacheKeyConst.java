/*
 * String constants for cache key templates: each nested group extends the shared project prefix
 * with its own segment, and leaves %s placeholders to be filled by a String.format-style call.
 */
package com.calnotor.ocp.common.util;

/**
 * 数据缓存Key值定义
 */
public interface CacheKeyConst {

    String PROJECT_PREFIX = "HGO:";

    interface OCPVirtualField {
    	
        String BUSI_PREFIX = PROJECT_PREFIX + "VF:";
        
        /**
         * For example, formatting this template with 5 and abc yields HGO:VF:ENT:5:F:abc.
         */
        String VIRTUAL_FIELD  = BUSI_PREFIX+"ENT:%s:F:%s";//虚拟字段缓存键
       
    }
  
    interface OCMINFO {
    	
    	String BUSI_PREFIX = PROJECT_PREFIX + "INFO:";
    	
    	String GAME_DATA               =  BUSI_PREFIX+ "GM:ENT:%s:BILL:%s";//游戏参与数据缓存键
    	String GAME_AWARD_DATA         =  BUSI_PREFIX+ "GM:AWARD:ENT:%s:BILL:%s";//游戏领取数据缓存键
    	String USER_GAME_DATA          =  BUSI_PREFIX+ "GM:CUST:%s:BILL:%s:DATE:%s";//游戏参与用户的数据缓存键
    	String GROUP_MSG_LOCK          =  BUSI_PREFIX+ "GroupMsgSend:%s_lock";//群发消息锁
    	String BIND_KEY                =  BUSI_PREFIX+ "ENT:%s:BIND:KEY:%s";//授权码绑定存储
    }
}
