/*
 * Runs numbered work slots per business name. Each name gets its own thread pool with no core
 * threads and a list of runners, one per worker index. Each runner loops: it asks the
 * CallNumberHandle for a free number, passes it to the consumer, then releases it. submit creates
 * or grows these structures and resubmits idle runners. stop marks runners aborted, shuts the pool
 * down and removes the name. call runs one runner on the caller's thread, while getNumber and
 * getNextNumber let an outside thread drive the handle directly. The executors and workers maps
 * are keyed by the same names, and clear removes both together.
 */
package com.calnotor.ocp.common.callnumber;

import cn.hutool.core.thread.ExecutorBuilder;

import com.calnotor.common.utils.ServiceLogs;
import com.calnotor.common.utils.StringUtils;
import com.calnotor.ocp.common.exception.ServiceException;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Consumer;

/**
 * 用于提供多节点，集群环境下，多线程的并发锁管理控制,按指定任务区分单独线程池,
 * 限制单个任务执行的线程数量，防止任务之间互相抢占线程资源
 * 每个任务按顺序进行执行。
 * 注意：
 * 1：新提交一个任务，需要手动指定最大的工作线程数maxWorker, 追加线程后，不会减少；
 */
public class CallNumberExecutor {

	CallNumberHandle handle;//叫号器实现,用于获取下一个游标号

	//在提交任务时指定的线程池信息,注意所有任务的核心线程数必须为0
	ConcurrentMap<String, ExecutorService> executors = new ConcurrentHashMap<>();

	//在提交任务时指定的工作线程信息,目前不限制个数
	ConcurrentMap<String, List<CallNumberRuner>> workers = new ConcurrentHashMap<>();

	/**
	 * complete and the loop in exec treat codes above 99 (COMPLETE, ERROR, ABORT) as final.
	 * NOT_START and RUNNING are the only codes a runner may continue from.
	 */
	public enum RUNER_FLAG {
		NOT_START(0),
		RUNNING(1),
		COMPLETE(100),
		ERROR(101),
		ABORT(102);

		int flag = 0;

		RUNER_FLAG(int flag) {
			this.flag = flag;
		}

		public int getFlag() {
			return this.flag;
		}
	}

	//handle--叫号器
	public CallNumberExecutor(CallNumberHandle handle) {
		this.handle = handle;
	}

	/**
	 * 提交一个异步处理任务
	 * @param bizName 业务标识名称
	 * @param maxNum   编号总量
	 * @param maxWorker 并发数量
	 * @param worker 任务消费者执行消费逻辑
	 */
	public void submit(String bizName,int maxNum,int maxWorker,Consumer<NumberInfo> worker) {
		//根据动态创建的每个bizName创建对应的线程池
		ExecutorService executorService = executors.computeIfAbsent(bizName,key -> {
			// The pool maximum is the maxWorker of the first submit for this name. Later growth
			// goes through setMaximumPoolSize below.
			return ExecutorBuilder.create().setMaxPoolSize(maxWorker).setCorePoolSize(0).build();
		});
		//维护任务与工作线程的关系
		List<CallNumberRuner> workList = workers.computeIfAbsent(bizName, key -> {
			// The worker index becomes the start of each runner's NumberInfo, e.g. maxWorker 3
			// gives starts 0, 1 and 2. Existing runners keep the consumer and maxNum they were
			// built with on later submits.
			List<CallNumberRuner> runers = new ArrayList<>();
			for(int index=0;index<maxWorker;index++) {
				CallNumberRuner runer = new CallNumberRuner(key,maxNum,index, worker);
				runers.add(runer);
			}
			return runers;
		});
		// A later submit with a larger maxWorker raises the pool maximum and appends runners from
		// the current size upward. For example, 2 existing runners and maxWorker 4 adds indexes 2
		// and 3. A smaller maxWorker removes nothing.
		if(workList.size() < maxWorker) {
			((ThreadPoolExecutor) executorService).setMaximumPoolSize(maxWorker);//追加的线程也要能提交到线程池
			for(int i=workList.size(); i< maxWorker; i++) {
				CallNumberRuner run = new CallNumberRuner(bizName,maxNum,i, worker);
				workList.add(run);
			}
		}
		// Only runners whose NumberInfo is not running are resubmitted. nextRound resets the start
		// time that watch measures elapsed seconds from.
		for(CallNumberRuner runer:workList) {
			boolean ibRun = runer.isRunning();
			if(!ibRun) {
				runer.nextRound();
				executorService.submit(runer);
			}
		}
	}

	/**
	 * 打印bizName下各工作线程的运行情况
	 */
	public boolean watchPrint(String bizName) {
		// Each runner's watch line is logged at debug level. The returned flag is overwritten on
		// every pass, so it reflects only the last runner in the list.
		List<CallNumberRuner> workList = workers.get(bizName);
		boolean ibRun = false;
		for(CallNumberRuner runer:workList) {
			ibRun = runer.isRunning();
			ServiceLogs.debug("watchPrint", runer.watch(), 0L);
		}
		return ibRun;
	}

	/**
	 * 返回当前线程执行状态
	 */
	public List<String> status(String bizName) {
		if(StringUtils.isEmpty(bizName)) {
			throw ServiceException.newGroupServiceException("unknown","50002", "任务名称不能为空");
		}
		List<String> rtn = new ArrayList<>();
		List<CallNumberRuner> workList = workers.get(bizName);
		// An unknown name yields null, not an empty list.
		if(workList == null) { return null;}
		for(CallNumberRuner runer:workList) {
			rtn.add(runer.watch());
		}
		return rtn;
	}

	/**
	 * 清理bizName的执行器
	 */
	public void clear(String bizName) {
		// Removes both map entries but does not shut the pool down. stop calls this only after
		// shutdownNow.
		executors.remove(bizName);
		List<CallNumberRuner> workList = workers.get(bizName);
		workList.clear();
		workers.remove(bizName);
	}

	/**
	 * 强制终止bizName的执行器
	 */
	public String stop(String bizName) {
		if(StringUtils.isEmpty(bizName)) {
			throw ServiceException.newGroupServiceException("unknown","50002", "任务名称不能为空");
		}
		String msg = "任务[" + bizName + "]";
		List<CallNumberRuner> workList = workers.get(bizName);
		// The abort flags are set first, so runners leave their loop after the current number even
		// if no interrupt reaches them.
		if(workList != null) {
			for(CallNumberRuner runer:workList) {
				runer.stop();
			}
		}
		ExecutorService executorService = executors.get(bizName);
		// After a successful stop the name is removed from executors, so a second stop reports 未提交
		// rather than 已经停止或未开始.
		if(executorService == null) {msg += "未提交";return msg;}
		if(executorService.isShutdown()) {msg += "已经停止或未开始"; return msg;}
		// shutdownNow interrupts the running runners. The returned list holds submitted runners
		// that never started, and its size is added to the message.
		List<Runnable> runnableList = executorService.shutdownNow();
		msg += "停止成功";
		clear(bizName);
		if(runnableList != null && runnableList.size() > 0) {
			msg += ",还有[" + runnableList.size() + "]条任务未完成";
		}
		return msg;
	}

	/**
	 * 单独单线程同步任务
	 * 用于简化执行流程，若再考虑状态和多任务，建议自行实现。
	 */
	public CallNumberRuner call(String bizName,int maxNumer,Consumer<NumberInfo> worker) {
		// Runs on the caller's thread with start 0. The runner is not stored in workers, so status
		// and stop cannot see it.
		CallNumberRuner run = new CallNumberRuner(bizName,maxNumer,0,worker);
		run.run();
		return run;
	}

	//发起一个叫号流程--用于外部独立线程下调用
	//注意：1:叫号请求完成时（getNextNumber为null)，一定要执行handle.complete(number) 释放分配号
	//[如:外部获取到number,执行了业务，并准备退出，但未执行handle.complete(number)，这种情况下，外部有持续请求过来则会一直获取不到号，死锁]
	// 2：因number是每次排队号会变化，外部可能需要进行clone

	/**
	 *
	 * @param maxNum 编号数量
	 * @param waitSecond 叫号等待时长(秒)
	 */
	public NumberInfo getNumber(String bizName,int maxNum,int waitSecond) {
		// The NumberInfo is built with start -99 and handed to handle.next. A negative result
		// returns null; otherwise the caller gets num holding the number it was given.
		NumberInfo num = new NumberInfo(bizName,maxNum,-99);
		int rtn = handle.next(num,waitSecond);
		if(rtn < 0) {return null;}
		return num;
	}

	//根据已获取的num,获取下一个排队号
	public int getNextNumber(NumberInfo num,int waitSecond) {
		if(num.isRunning()) {//上次的序号没有进行释放
			handle.complete(num);
		}
		// Releasing first means the caller holds at most one number from this NumberInfo at a
		// time.
		return handle.next(num,waitSecond);
	}

	/**
	 * 工作线程
	 * 简化版锁号器，只要执行任务切片即可
	 */
	private class CallNumberRuner implements Runnable{
		/**
		 * Built in run from the thread name, lock key and start, and used as this thread's log
		 * key.
		 */
		public String curJobKey="";
		private NumberInfo number;//叫号器信息,当前position编号
		private Consumer<NumberInfo> worker;//拿到number后需要执行的任务
		private String lineSeparator = System.lineSeparator();

		private int flag = RUNER_FLAG.NOT_START.getFlag(); //当前状态
		private int round = 0;//运行的轮次，如第二次执行时，会為round+1
		private long startTime = 0;//启动执行的时刻
		/**
		 * exec calls handle.start while this is 0 and handle.next after that. start() resets it to
		 * 0 each round.
		 */
		private int times = 0;//当前轮次调用任务执行时执行的次数

		public CallNumberRuner(NumberInfo number, Consumer<NumberInfo> worker) {
			this.number = number;
			this.worker = worker;
		}

		public CallNumberRuner(String bizName,int maxNum,int start,Consumer<NumberInfo> worker) {
			this.number = new NumberInfo(bizName,maxNum,start);
			this.worker = worker;
		}

		public NumberInfo getNumber() {
			return this.number;
		}

		public Consumer<NumberInfo> getWorker(){
			return this.worker;
		}

		public void nextRound() {
			this.startTime = System.currentTimeMillis();
		}

		//每次调用结果可以打印
		public String watch() {
			long curtime = System.currentTimeMillis();
			// Counts whole seconds since nextRound. A runner that was never given a round measures
			// from 0, i.e. seconds since the epoch.
			long elapsed = (curtime - this.startTime) / 1000;

			StringBuilder sb = new StringBuilder();
			sb.append(" number:" + this.number.toString());
			sb.append(" status:" + this.flag);
			sb.append(" round:" + this.round);
			sb.append(" times:" + this.times);
			sb.append(" elapsed:" + elapsed + "s");
			return sb.toString();
		}

		/**
		 * Reads the NumberInfo state, not flag. submit and run use this to skip a runner.
		 */
		public boolean isRunning() {
			return number.isRunning();
		}

		public int getFlag() {
			return this.flag;
		}

		public void stop() {
			this.flag = RUNER_FLAG.ABORT.flag;
		}

		public void start() {
			this.flag = RUNER_FLAG.RUNNING.getFlag();
			this.round = this.round + 1;
			this.times = 0;
			ServiceLogs.info("CallNumberRuner", "开始运行[{0}]", 0L, number.toString());
		}

		public void error(Throwable th) {
			this.flag = RUNER_FLAG.ERROR.getFlag();
			ServiceLogs.error("CallNumberRuner", th, "执行[{0}]发生异常", 0L, number.toString());
		}

		public void complete() {
			// ERROR and ABORT stay in place; only NOT_START or RUNNING become COMPLETE.
			if(this.flag <= 99) {
				this.flag = RUNER_FLAG.COMPLETE.getFlag();
			}
		}

		private void exec() {
			int num = -99;
			// The seed is the runner's start, so each runner uses one repeatable delay of 1 to 100
			// ms before every call. Runners with different starts usually get different delays.
			Random r = new Random(Math.abs(number.start));
			int randomAwait = r.nextInt(100) + 1;//获取1-100之间的一个随机数
			
			int lastRound = this.round;
			
			// Each pass takes a number, runs the consumer, and releases the number in finally. The
			// loop ends on a negative result, on an interrupt, or once flag is above 99.
			do {
				try {
					//sleep一个随机时间， 减少并发请求
					Thread.sleep(randomAwait);

					if(this.times == 0) {//当前第一次调用，需要重新进行叫号处理
						num = handle.start(number);
					} else {
						num = handle.next(number,10);
					}
					
					if(num >= 0) {
						this.times = this.times + 1;

						ServiceLogs.info("CallNumberRuner", "开始执行[{0}]", 0L, number.toString());

						this.worker.accept(number);
					} else {
						//未叫到号,准备退出
						ServiceLogs.info("CallNumberRuner", "[{0}]叫号返回值[{1}]小于0,准备退出", 0L, number.toString(), num);
					}
				} catch (InterruptedException e) {
					//当前进行sleep时，进行强制中断时，会触发这个异常
					ServiceLogs.error("CallNumberRuner",null, "执行[{0}]被强制终止", 0L, number.toString());
					break;
				} catch (Exception e) {
					//任务执行发生异常,记录后继续叫下一个号
					ServiceLogs.error("CallNumberRuner", e,"执行[{0}]发生错误:[{1}]", 0L, number.toString(),e.getMessage());
				} finally {
					handle.complete(number);//释放号

					//释放完成后，判断线程是否已经结束，如果结束不再继续执行
					boolean interrupted = Thread.currentThread().isInterrupted();
					// The interrupt status is checked after release because shutdownNow may
					// interrupt while the consumer runs, where no InterruptedException reaches
					// this loop.
					if(interrupted) {
						//线程已经被强制停止,不再进行下项目排队
						ServiceLogs.error("CallNumberRuner", null, "执行[{0}]已被强制终止", 0L, number.toString());
						break;
					}
				}

				if(this.flag > 99) {
					//标志符已经被强制停止,不再进行下项目排队
					ServiceLogs.info("CallNumberRuner", "[{0}]:标志不为0,准备终止", 0L, number.toString());
					break;
				}

				//进行本轮的下一个排队,直至叫号失败，退出
			}while(num >= 0);
		}

		@Override
		public void run() {
			curJobKey = Thread.currentThread().getName() + "-" + number.getLockKey() + "-" + number.getStart();
			ServiceLogs.setCurLogKey(curJobKey);

			//进行当前节点的校验,如果当前节点已经开始执行，直接退出，不要继续执行
			if(number.isRunning()) {
				ServiceLogs.info("CallNumberRuner", "当前序号[{0}]正在执行,不继续执行", 0L, number.toString());
				return;
			}
			// start increments round and clears times, so exec begins with handle.start. Anything
			// thrown out of exec sets ERROR, which complete then keeps.
			start();//标志执行故准备开始
			try {
				exec();
			} catch (Throwable th) {
				error(th);
			}
			complete();
		}
	}

	public void destroy() {
		// stop removes each name from executors during this iteration. ConcurrentHashMap key-set
		// iterators are weakly consistent and do not throw on that.
		for(String bizName:executors.keySet()) {
			stop(bizName);
		}
	}
}
