/*
 * Sends bill event, approval and rejection messages to a remote message service without blocking
 * the caller. Each public method hands the work to CompletableFuture.supplyAsync, which uses the
 * common ForkJoinPool because no executor is given. The task waits five seconds, turns a
 * MessageObject into JSON with fastjson, and posts it through RestClientUtils with a new
 * ServiceSession under a fixed API key. The future is discarded, so callers never see a result or
 * an error.
 */
package com.calnotor.ocp.common.billservice;

import com.alibaba.fastjson.JSON;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.util.RestClientUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import jakarta.validation.constraints.NotNull;

import org.springframework.stereotype.Service;

@Service
public class MallMessageTemplate {
	
    /**
     * One recipient, a user id paired with a post id; fastjson reads the getters, so the JSON keys
     * stay user_id and post_id.
     */
    public static class UserObject {
        private String user_id;
        private String post_id;

        public String getUser_id() {
			return user_id;
		}

		public void setUser_id(String user_id) {
			this.user_id = user_id;
		}

		public String getPost_id() {
			return post_id;
		}

		public void setPost_id(String post_id) {
			this.post_id = post_id;
		}

		public UserObject(String user_id, String post_id) {
            this.user_id = user_id;
            this.post_id = post_id;
        }
    }

    public static class MessageObject {
    	/**
    	 * Only from and to are marked as required for bean validation; the bill fields and
    	 * msgLists may be left null.
    	 */
    	@NotNull
        String from;
    	@NotNull
        List<UserObject> to;
    	
        String billno;
        String billmoduleid;
        String billstatus;
        String billstatus_name;
        /**
         * Each map is written out as its own JSON object inside an array.
         */
        List<Map<String, Object>> msgLists;

        public String getFrom() {
			return from;
		}
		public void setFrom(String from) {
			this.from = from;
		}
		public List<UserObject> getTo() {
			return to;
		}
		public void setTo(List<UserObject> to) {
			this.to = to;
		}
		public String getBillno() {
			return billno;
		}
		public void setBillno(String billno) {
			this.billno = billno;
		}
		public String getBillmoduleid() {
			return billmoduleid;
		}
		public void setBillmoduleid(String billmoduleid) {
			this.billmoduleid = billmoduleid;
		}
		public String getBillstatus() {
			return billstatus;
		}
		public void setBillstatus(String billstatus) {
			this.billstatus = billstatus;
		}
		public String getBillstatus_name() {
			return billstatus_name;
		}
		public void setBillstatus_name(String billstatus_name) {
			this.billstatus_name = billstatus_name;
		}
		public List<Map<String, Object>> getMsgLists() {
			return msgLists;
		}
		public void setMsgLists(List<Map<String, Object>> msgLists) {
			this.msgLists = msgLists;
		}
		
		
	}

    /**
     * 异步发送单据事件消息
     * @param bean
     */
    public void generateEventMessage(BillAbstractHeadBean bean){
        CompletableFuture.supplyAsync(() -> {
        	try {
        		// Only the module id and bill number are copied, so from, to and status stay null
        		// and are left out of the JSON by fastjson's default settings.
        		MessageObject messageObject = new MessageObject();
                messageObject.setBillmoduleid(bean.getBillmoduleid());
                messageObject.setBillno(bean.getBillno());

                //等5秒
				TimeUnit.SECONDS.sleep(5);
				ServiceSession session = new ServiceSession();
                // Bill events go to the eventApi key; the other two methods differ only in the key
                // they use.
                RestClientUtils.getRestUtils().sendRequest(session, "mall.message.runtime.eventApi", JSON.toJSONString(messageObject));
			} catch (Exception e) {
				e.printStackTrace();
			}
            // Nothing reads this value, because the future is dropped.
            return "ok";
        });
    }

    /**
     * 审批的消息发送
     * @param messageObject
     */
    public void auditActivitiMessage(MessageObject messageObject){
        CompletableFuture.supplyAsync(() -> {
        	try {
        		//等5秒
				TimeUnit.SECONDS.sleep(5);
				ServiceSession session = new ServiceSession();
                // Approval messages are posted to the auditApi key, with the caller's
                // MessageObject serialized unchanged.
                RestClientUtils.getRestUtils().sendRequest(session, "mall.message.runtime.auditApi", JSON.toJSONString(messageObject));
			} catch (Exception e) {
				e.printStackTrace();
			}
            return "ok";
        });
    }

    /**
     * 退回消息发送
     * @param messageObject
     */
    public void rejectActivitiMessage(MessageObject messageObject){
        CompletableFuture.supplyAsync(() -> {
        	try {
        		//等5秒
				TimeUnit.SECONDS.sleep(5);
				ServiceSession session = new ServiceSession();
                // Rejection messages are posted to the rejectApi key.
                RestClientUtils.getRestUtils().sendRequest(session, "mall.message.runtime.rejectApi", JSON.toJSONString(messageObject));
			} catch (Exception e) {
				e.printStackTrace();
			}
            return "ok";
        });
    }

}
