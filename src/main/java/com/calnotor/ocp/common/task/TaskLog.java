/*
 * Static task logging: every public entry point goes through log, which formats the message,
 * prefixes the elapsed time, and writes through logBase. It then writes any stack trace as a
 * separate entry and can throw. baseLog is one static sink shared across the process; setting it
 * redirects all task logs, and leaving it null sends them to ServiceLogs.
 */
package com.calnotor.ocp.common.task;

import cn.hutool.core.exceptions.ExceptionUtil;

import com.calnotor.ocp.common.rest.ServiceLogs;

import java.text.MessageFormat;
import java.util.function.Consumer;

import org.springframework.util.StringUtils;

/**
 * 任务日志
 */
public class TaskLog {

    private static Consumer<String> baseLog;

    public static Consumer<String> getBaseLog() {
        return baseLog;
    }

    public static void setBaseLog(Consumer<String> baseLog) {
        TaskLog.baseLog = baseLog;
    }

    private static void logBase(String msg){
        logBase("taskLog", msg);
    }

    private  static void logBase(String logType,String msg){
	    // With no sink installed, entries go to ServiceLogs.debuglog under the given type, which
	    // is "taskLog" for all calls here.
	    if(null == getBaseLog()){
            ServiceLogs.debuglog(logType, msg, 0L);
        }else{
            getBaseLog().accept(msg);
	    }
    }

	private  static void logThrowable(Throwable th){
		if(th==null){
			return;
		}
		logBase(ExceptionUtil.stacktraceToString(th));
	}

	public static void log(boolean throwRuntime,long startTime,Throwable th,String appendLogPattern,Object... appendLogArguments){
		String elapsed = "";
		// A startTime of 0 or less omits the prefix. A start 1500 ms ago gives "[耗时]1500 " before
		// the message.
		if(startTime>0){
			long e = System.currentTimeMillis() - startTime;
			elapsed = "[耗时]"+e+" ";
		}
		String msg = format(appendLogPattern,appendLogArguments);
		msg = elapsed+msg;
		logBase(msg);
		logThrowable(th);
		if(throwRuntime){
			// The thrown exception carries only the formatted message, not th as its cause.
			throw new RuntimeException(msg);
		}
	}

    public static void info(long starttime,String appendLogPattern,Object... appendLogArguments){
        log(false,starttime,null,appendLogPattern,appendLogArguments);
    }

    public static void error(Throwable th,String appendLogPattern,Object... appendLogArguments){
        log(false,0,th,appendLogPattern,appendLogArguments);
    }

	public static void error(String appendLogPattern,Object... appendLogArguments){
		log(false,0,null,appendLogPattern,appendLogArguments);
	}

    public static void errorAndThrowRuntime(Throwable th,String appendLogPattern,Object... appendLogArguments){
        log(true,0,th,appendLogPattern,appendLogArguments);
    }

    /**
     * Behaves exactly like info.
     */
    public static void debug(long starttime,String appendLogPattern,Object... appendLogArguments){
        log(false,starttime,null,appendLogPattern,appendLogArguments);
    }

	public static String format(String msg, Object... args) {
		// 非字符串参数改为toString返回
		if (args != null && args.length>0) {
			// Non-String arguments are replaced in the caller's array: null becomes "" and others
			// use toString, so 12345 prints as "12345" instead of MessageFormat's grouped
			// "12,345".
			for (int i=0; args!=null && i<args.length; i++) {
				if (!(args[i] instanceof String))
					args[i] = StringUtils.isEmpty(args[i]) ? "" : args[i].toString();
			}
			return MessageFormat.format(msg, args);
		} else {
			// Without arguments the pattern is returned unformatted, so braces and quotes appear
			// literally; with arguments, single quotes act as MessageFormat quoting.
			return msg;
		}
	}
}
