/*
 * Runs a task made of ordered steps and keeps its status, progress and callback outcome in a
 * TaskRepository. exec first loads the stored record into the context and stops early if the task
 * is already complete. Otherwise it starts a new execution, registers or locks the task, runs the
 * steps in order until one fails, saves the final status, and then fires the callback. submit runs
 * the same flow on a small thread pool. A single shared instance is reached through getInstance.
 */
package com.calnotor.ocp.common.task;

import cn.hutool.core.date.DateUnit;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.exceptions.ExceptionUtil;

import com.calnotor.ocp.common.rest.ServiceLogs;
import com.calnotor.ocp.common.task.impl.HttpCallBackHandle;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.springframework.util.StringUtils;

/**
 * 任务管理容器
 * 管理所有任务
 * 初始化/任务执行/任务状态
 *
 */
public class TaskManager {

    /**
     * 任务执行的线程池
     */
    ThreadPoolExecutor executor = new ThreadPoolExecutor(2, 4, 5, TimeUnit.SECONDS, new LinkedBlockingDeque<>());

    /**
     * Every status read and write goes through this repository, so the manager itself holds no
     * per-task state.
     */
    TaskRepository taskRepo;

    //任务管理类只需要单例,因为状态和进度都保存在taskRepo里
    private static TaskManager taskMgr;

    /**
     * The null check here has no lock; initInstance checks again while holding the class lock, so
     * two threads calling at the same time still create only one instance.
     */
    public static TaskManager getInstance() {
        if (taskMgr==null){
            initInstance();
        }
        return taskMgr;
    }

    public static synchronized void initInstance() {
        if (taskMgr == null) {
            TaskRepository taskRepo = TaskPublic.getTaskRepo();
            taskMgr = new TaskManager(taskRepo);
        }
    }

    public TaskManager(TaskRepository taskRepo) {
        this.taskRepo = taskRepo;
    }

    /**
     * 获取某一类型的最后一个任务
     *
     * @param entId
     * @param taskCode
     * @return
     */
    public TaskEntity getLastTaskInfo(long entId, String taskCode) {
        return taskRepo.getLastTaskInfo(entId, taskCode);
    }

    public TaskEntity getTaskInfoByTaskKey(long entId, String taskKey) {
        return taskRepo.getTaskInfoByTaskKey(entId, taskKey);
    }

    /**
     * 初始化一个任务,并设置参数和配置
     */
    public TaskContext create(long entId, String taskCode, String taskName, String taskType, String taskKey, String taskBizDate, Map<String, Object> param, Map<String, Object> config) {
        // Delegates to the six-argument create, then attaches param and config to the new context.
        TaskContext ctx = create(entId, taskCode, taskName, taskType, taskKey, taskBizDate);
        ctx.setParam(param);
        ctx.setConfig(config);
        return ctx;
    }

    /**
     * 初始化一个任务,不指定参数/可选
     *
     */
    public TaskContext create(long entId, String taskCode, String taskName, String taskType, String taskKey, String taskBizDate) {
        return new TaskContext(entId, taskCode, taskName, taskType, taskKey, taskBizDate);
    }

    /**
     * 执行任务(1)初始化任务状态(2)检查是否可以锁定任务(除了成功的任务是不允许再次执行)(3)回调通知
     *
     */
    public TaskResult exec(TaskContext taskCtx) {

        //最开始任务已经成功
        if (taskIsComplete(taskCtx)) {
            // The callback still runs for a task that was already complete, and the result is
            // built with a start time of 0.
            taskNotify(taskCtx);
            return TaskResult.success(taskCtx.getMsgKey(), "任务已经完成", 0);
        }

        //初始化单次执行记录
        taskCtx.initCurExec();

        //登记或锁定任务
        lockOrSaveTask(taskCtx);

        //遍历执行所有步骤
        doExecStep(taskCtx);

        //更新任务状态
        saveTaskStatus(taskCtx);

        //回调
        taskNotify(taskCtx);

        // doExecStep sets this result only when there are no steps or when it ends in the
        // all-skipped case; otherwise this returns whatever the context already holds.
        return taskCtx.getCurResult();
    }

    public void submit(TaskContext taskCtx) {
        executor.submit(() -> {
            // Any Throwable from exec is caught and logged here, including the "already executing"
            // RuntimeException from lockOrSaveTask, so the caller of submit never sees it.
            try {
                exec(taskCtx);
            } catch (Throwable th) {
                TaskLog.error(th, taskCtx.getMsgKey() + ":任务执行失败");
            }
        });
    }

    /**
     * 查询数据库任务结果
     */
    public TaskResult queryTaskResult(TaskContext taskCtx) {

        TaskEntity entity = taskRepo.getTaskInfoByTaskKey(taskCtx.getEntId(),taskCtx.getTaskKey());
        // StringUtils.isEmpty(Object) is true for null, so a missing record returns null rather
        // than a result.
        if (StringUtils.isEmpty(entity)){
            return null;
        }
        String msgKey = taskCtx.getMsgKey();
        long start = System.currentTimeMillis();
        // The start time is taken just before the result is built, so the elapsed time it reports
        // is close to zero.
        TaskResult taskResult= TaskResult.success(msgKey, "已完成", start);
        taskResult.setResult(entity);
        return taskResult;
    }

    /**
     * 默认的任务回调
     *
     */
    private HttpCallBackHandle defaultCallback = new HttpCallBackHandle();

    private void taskNotify(TaskContext taskCtx) {

        TaskEntity entity = taskCtx.toTaskEntity();
        String callMsg = "no callback";
        long start = System.currentTimeMillis();
        try {
            CallBackHandle handle = taskCtx.getCallback();
            // When the context has no callback of its own, the shared HTTP callback handles the
            // notification.
            if (handle == null) handle = defaultCallback;
            callMsg = handle.onCallBack(taskCtx);
        } catch (Throwable th) {
            // A failing callback never breaks the task; its error text is stored as the notify
            // result instead.
            callMsg = "执行回调错误:" + th.getMessage();
        }
        ServiceLogs.debuglog("TaskManager.taskNotify", taskCtx.getMsgKey()+"-"+callMsg, start);
        //局部更新任务通知结果
        entity.setNotifyResult(callMsg);
        taskCtx.setCurExecEnd(new Date());
        //更新任务通知状态
        getInstance().getTaskRepo().uptTaskNotifyResult(entity);
    }

    /**
     * 更新任务状态
     *（1）任务步骤完成 100
     *
     */
    private void saveTaskStatus(TaskContext taskCtx){
        // Only a successful result changes the status; on failure, the status set by
        // lockOrSaveTask is what completeTask persists.
        if (taskCtx.getCurResult().isSuccess()) {
            //任务完成更新任务状态
            taskCtx.setTaskStatus(TaskContext.TASK_STATUS.success);
            taskCtx.setTaskMsg("执行成功");
        }

        taskCtx.setCurExecEnd(new Date());
        taskRepo.completeTask(taskCtx.toTaskEntity());
    }

    /**
     * 登记或锁定任务
     * （1）本身就是锁定的不能再次锁定
     * （2）锁定超过一定时间，那么超时继续执行
     *
     */
    private void lockOrSaveTask(TaskContext taskCtx) {

        int timeOutMinute = 60;//锁定超时时间为60分钟

        // A task whose context already reports success cannot be locked again.
        if (taskCtx.isSuccess()) {
            throw new RuntimeException(taskCtx.getMsgKey() + ":任务已经成功，不能再次执行锁定");
        }

        //任务执行次数
        taskCtx.setTaskRunCount(taskCtx.getTaskRunCount() + 1);

        // A not_start task is moved to started and inserted with saveTask. An executing task is
        // restarted only when it has no last start time or when its last start is more than 60
        // minutes before the current one. For example, a gap of 65 minutes restarts the task,
        // while a gap of 35 minutes throws. Any other status is moved to executing and recorded
        // with startTask.
        if (taskCtx.getTaskStatus() == TaskContext.TASK_STATUS.not_start) {
            //新任务:登记任务
            taskCtx.setTaskStatus(TaskContext.TASK_STATUS.started);
            taskRepo.saveTask(taskCtx.toTaskEntity());
        } else if (taskCtx.getTaskStatus() == TaskContext.TASK_STATUS.executing) {
            //任务状态是执行中 :看执行时长
            if (taskCtx.getLastExecStart() == null || DateUtil.between(taskCtx.getLastExecStart(), taskCtx.getCurExecStart(), DateUnit.MINUTE, true) > timeOutMinute) {
                //任务超时了,重新开始执行
                //更新任务属性
                taskCtx.setTaskStatus(TaskContext.TASK_STATUS.executing);
                taskRepo.startTask(taskCtx.toTaskEntity());
            } else {
                //小于60分钟就不重复执行任务
                throw new RuntimeException(taskCtx.getMsgKey() + ":任务正在执行中");
            }
        } else {
            taskCtx.setTaskStatus(TaskContext.TASK_STATUS.executing);
            taskRepo.startTask(taskCtx.toTaskEntity());
        }
    }

    /**
     * 遍历执行子步骤
     * （1）检查所有的步骤成功才表示任务成功，有一个以上步骤没有完成，整个任务就失败了
     *
     */
    private void doExecStep(TaskContext taskCtx) {

        List<StepContext> stepContextList = taskCtx.getStepList();
        // With a null or empty step list, the task gets an error result and no step runs.
        if (stepContextList == null || stepContextList.size() == 0) {
            taskCtx.setCurResult(TaskResult.error(taskCtx.getMsgKey(), "没有要执行的步骤"), null);
            return;
        }

        //执行步骤 如果有一个执行失败,那么任务算失败
        boolean allSkip = false;
        for (StepContext step : stepContextList) {

            String msg = step.getMsgKey();
            //步骤执行成功 跳过
            if (step.isSuccessStep()) {
                allSkip = true;
                TaskLog.info(0, msg + ":已经执行成功,跳过此步骤");
                continue;
            }

            allSkip = false;
            TaskLog.info(0, msg + ":开始执行");

            long start = System.currentTimeMillis();
            TaskResult result = doExecOneStep(step);
            // The first failing step ends the loop, so later steps are not run; the failure is
            // recorded only on that step.
            if (!result.isSuccess()) {
                TaskLog.error(msg + ":执行发生错误 " + result.getMsg());
                //有一步不成功,就不执行了
                return;
            }
            TaskLog.info(start, msg + ":执行完成");
        }
        if (allSkip) {
            taskCtx.setCurResult(TaskResult.success(taskCtx.getMsgKey(), "全部都已经执行，执行完成", 0));
        }
    }

    /**
     * 执行一个步骤
     * （1）得到执行结果 此时可能是error或者success
     * （2）更新结果
     *
     */
    private TaskResult doExecOneStep(StepContext step) {
        TaskResult result = null;
        String msgKey = step.getMsgKey();
        try {
            //执行步骤
            result = step.exec();
        } catch (Throwable throwable) {
            //发生了异常导致执行一个步骤失败
            String msg = ExceptionUtil.getRootCauseMessage(throwable) + "[" + ExceptionUtil.stacktraceToOneLineString(throwable) + "]";
            result = TaskResult.error(msgKey, ":" + msg);
        }
        step.setResult(result);
        // Progress is saved after every step, so a crash keeps the results of the steps that
        // already ran.
        saveStepStatus(step);
        return result;
    }

    /**
     * 更新任务步骤状态
     *
     */
    private void saveStepStatus(StepContext step) {
        // A step is saved by writing the entity of the task that owns it, not the step by itself.
        taskRepo.uptTaskStepStatus(step.getTaskCtx().toTaskEntity());
    }

    /**
     * 根据任务号在数据库查询,是否执行完成
     *
     */
    private boolean taskIsComplete(TaskContext taskCtx) {
        // Loading the stored record into the context is what makes a rerun see earlier status, run
        // count and step results before exec decides anything.
        TaskEntity entity = taskRepo.getTaskInfoByTaskKey(taskCtx.getEntId(), taskCtx.getTaskKey());
        if (entity != null) {
            taskCtx.syncFromEntity(entity);
        }
        return taskCtx.isComplete();
    }

    /**
     * taskNotify reaches the repository through the shared instance with this getter.
     */
    public TaskRepository getTaskRepo() {
        return taskRepo;
    }
}
