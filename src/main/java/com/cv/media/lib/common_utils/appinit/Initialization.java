/*
 * Runs registered startup tasks on two Handlers: one on the looper of the thread that builds the
 * instance, and one on a private HandlerThread. addTask stores tasks by tag on the worker thread.
 * startProceed then selects the tasks of one kind, sorts them with InitTaskSorter and sends each
 * one as a MSG_RUN_TASK message to the handler picked by isInThread. Normal tasks must all succeed
 * before any situation batch starts, and that completion also notifies the listeners. A situation
 * task runs only when the network and account flags it needs are set by the attached observables;
 * otherwise it goes back into the map and waits for the next such event.
 */
package com.cv.media.lib.common_utils.appinit;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;

import com.cv.media.lib.common_utils.utils.Singleton;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 注: 下面api即单线程又多线程,请慎用。
 *
 */
public class Initialization {

    /**
     * Pending tasks keyed by tag, written and read only inside runnables on threadHandler; a later
     * task with an existing tag replaces the earlier one without being counted again.
     */
    private final LinkedHashMap<String, IInitializationTask> tasks;
    /**
     * Situation tasks of the current batch whose message has not been handled yet; it is
     * synchronized because it is filled on the worker thread and emptied on whichever thread runs
     * each task.
     */
    private Set<IInitializationSituationTask> readyTodoSituations;
    private final Handler handler;
    private final Handler threadHandler;
    private final ArrayList<InitializationListener> listeners = new ArrayList<>();
    private static final int MSG_RUN_TASK = 2186;
    private static final int MSG_DISPATCH_NORMAL_TASK_DONE = 2202;
    /**
     * Counts distinct normal tags registered; compared with normalTaskDoneCount to tell when the
     * normal batch is finished.
     */
    private final AtomicInteger normalTaskTotalCount = new AtomicInteger(0);
    private final AtomicInteger normalTaskDoneCount = new AtomicInteger(0);
    /**
     * Set by the first normal-batch request so that the normal batch is started only once per
     * instance.
     */
    private final AtomicBoolean isNormalTaskProcessed = new AtomicBoolean(false);
    private boolean isInTestMode = false;

    /**
     * Latest values pushed by the attached observables, read when a situation task decides whether
     * it can run.
     */
    private final AtomicBoolean isNetWorkReady = new AtomicBoolean(false);
    private final AtomicBoolean isAccountReady = new AtomicBoolean(false);

    private static final Singleton<Initialization> instance = new Singleton<Initialization>() {
        @Override
        protected Initialization create() {
            return new Initialization();
        }
    };

    public static Initialization getInstance() {
        return instance.get();
    }

    /**
     * Drops the instance: its worker thread quits and its observables are disposed.
     */
    public static void reset() {
        // quitSafely lets messages that are already due finish and drops delayed ones, so queued
        // retries and delayed situation tasks of the old instance are discarded.
        Initialization old = instance.clear();
        if (old != null) {
            old.threadHandler.getLooper().quitSafely();
            if (old.networkDisposable != null) old.networkDisposable.dispose();
            if (old.accountDisposable != null) old.accountDisposable.dispose();
        }
    }

    public void openTestMode() {
        isInTestMode = true;
    }

    public void addTask(IInitializationTask task) {

        // Every task must be an InitTask; one without a tag is silently ignored, or rejected with
        // an exception in test mode.
        if (((InitTask) task).getTag() == null) {
            if (isInTestMode) {
                throw new RuntimeException("任务 一定要指定 初始化类");
            }
            return;
        }

        // Registration is posted to the worker thread so it is serialized with batch selection;
        // put returns null only for a new tag, so two normal tasks with the same tag give a total
        // of 1.
        threadHandler.post(() -> {
            if (tasks.put(((InitTask) task).getTag(), task) == null) {
                if (task instanceof IInitializationSituationTask) {
                    logs("添加Situation任务 初始化类:" + ((InitTask) task).getTag());
                } else if (task instanceof IInitializationNormalTask) {
                    logs("添加Normal任务 初始化类:" + ((InitTask) task).getTag());
                    normalTaskTotalCount.incrementAndGet();
                }
            }
        });
    }

    public void startProceed(Class<? extends IInitializationTask> taskClass, String... reasons) {
        // Only the first reason is used, and an empty string stands in when none is given.
        String reason = reasons != null && reasons.length > 0 ? reasons[0] : "";

        if (IInitializationNormalTask.class.isAssignableFrom(taskClass)) {
            if (isNormalTaskProcessed.get()) {
                logs("重复执行Normal Task!!");
                return;
            } else {
                isNormalTaskProcessed.set(true);
            }
        }

        logs("请求执行任务 任务类型:" + taskClass.getSimpleName() + "\treason: " + reason);

        if (IInitializationSituationTask.class.isAssignableFrom(taskClass)) {
            // 所有普通任务必须保证执行完毕了，保证条件判断逻辑正确
            if (normalTaskTotalCount.get() == 0 || normalTaskTotalCount.get() > normalTaskDoneCount.get()) {
                logs("正常任务 未全部执行成功,  条件任务轮空 下一轮" + "\treason: " + reason);
                threadHandler.postDelayed(() -> startProceed(taskClass, reasons), 500);
                return;
            }
            // 上一批条件任务全部处理完，才进行下一批条件任务
            if (!readyTodoSituations.isEmpty()) {
                logs("上一批条件任务 未全部执行成功,  条件任务轮空 下一轮" + "\treason: " + reason);
                threadHandler.postDelayed(() -> startProceed(taskClass, reasons), 1000);
                return;
            }
        }
        // 先进入消息队列
        threadHandler.post(() -> startProceedInternal(taskClass, reason));
    }

    /**
     * Kept so reset can end the subscriptions.
     */
    Disposable networkDisposable;
    Disposable accountDisposable;

    public void attachNetWorkObservable(Observable<Boolean> observable) {
        // The flag is always stored, but only true triggers a situation batch; that batch is
        // posted to the worker thread so the gating checks run there whatever thread emits.
        networkDisposable = observable.subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean o) throws Exception {
                isNetWorkReady.set(o);
                if (o) {
                    threadHandler.post(() -> startProceed(IInitializationSituationTask.class, "network event"));
                }
            }
        });
    }

    public void attachAccountObservable(Observable<Boolean> observable) {
        accountDisposable = observable.subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean o) throws Exception {
                isAccountReady.set(o);
                if (o) {
                    threadHandler.post(() -> startProceed(IInitializationSituationTask.class, "account event"));
                }
            }
        });
    }

    public void addListener(final InitializationListener listener) {
        if (listener == null) {
            return;
        }
        handler.post(() -> {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
            // A listener added after all normal tasks finished is told at once; with no task
            // counted yet nothing has finished. The hasMessages check stops a double call when a
            // finish dispatch is already queued.
            if (normalTaskTotalCount.get() > 0 && normalTaskTotalCount.get() == normalTaskDoneCount.get()) {
                if (!handler.hasMessages(MSG_DISPATCH_NORMAL_TASK_DONE)) {
                    listener.onAllNormalTaskFinish();
                }
            }
        });
    }

    /**
     * Removal is posted to handler like the dispatch loops, so a listener that removes itself
     * inside a callback does not change the list while it is being iterated.
     */
    public void removeListener(final InitializationListener listener) {
        if (listener == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listeners.remove(listener);
            }
        });
    }

    private Initialization() {
        tasks = new LinkedHashMap<>();
        readyTodoSituations = Collections.synchronizedSet(new HashSet<>());
        // Bound to the constructing thread's looper; tasks without withThread run there.
        handler = new Handler(new RunTaskCallback());
        HandlerThread thread = new HandlerThread(Initialization.class.getSimpleName() + "I");
        // The thread must be started before getLooper, which waits for the looper to exist.
        thread.start();
        threadHandler = new Handler(thread.getLooper(), new RunTaskCallback());
    }

    /**
     * Shared by both Handlers, so a task message is processed the same way on either thread.
     */
    private class RunTaskCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(@NonNull Message msg) {
            if (msg.what == MSG_RUN_TASK) {
                InitTask task = (InitTask) msg.obj;
                boolean done = false;
                boolean canRun = false;
                if (task instanceof IInitializationNormalTask) {
                    canRun = true;
                } else if (task instanceof IInitializationSituationTask) {
                    // The task leaves the pending batch whether it runs or not, so the next
                    // situation batch can start once every task of this one has been looked at.
                    readyTodoSituations.remove(task);
                    // 条件任务，按一定轮询，进行单次判定
                    SituationTask  st = (SituationTask) task;
                    // A requirement that is not set always passes; for example, needNetWork true,
                    // needAccount false and network not ready gives false.
                    canRun = (!st.needNetWork || isNetWorkReady.get()) && (!st.needAccount || isAccountReady.get());
                }
                if (canRun) {
                    long startStamp = System.currentTimeMillis();
                    logs("Initialization 运行任务:" + task.toString());
                    done = task.run();
                    logs("Initialization 运行任务" + (done ? "完成:" : "异常:") + task.toString() + " 使用时间: " + (System.currentTimeMillis() - startStamp) + "毫秒 主线程: " + ((task.isInThread()) ? "否" : "是"));
                } else {
                    logs("Initialization 运行任务不成立:" + task.toString());
                }
                if (!done) {
                    // 普通初始化直接重启运行，如果是条件任务，则重新将其放入集合，等待下次外部条件满足
                    if (task instanceof IInitializationSituationTask) {
                        // A situation task that failed or could not run is put back into tasks and
                        // is not resent; only the next situation batch picks it up again.
                        threadHandler.post(() -> tasks.put(task.getTag(), (IInitializationTask) task));
                    } else if (IInitializationNormalTask.class.isAssignableFrom(task.getClass())) {
                        // A failed normal task is resent at once without delay and stays uncounted
                        // until it succeeds.
                        executeTask(task);
                    }
                } else if (done && task instanceof IInitializationNormalTask) {
                    // 执行完整的普通任务时，进行计数
                    if (normalTaskDoneCount.incrementAndGet() == normalTaskTotalCount.get()) {
                        handler.sendEmptyMessage(MSG_DISPATCH_NORMAL_TASK_DONE);
                    }
                } else if (done && task instanceof IInitializationSituationTask) {
                    // Listeners hear about a situation task on handler's thread.
                    handler.post(() -> dispatchSituationTaskFinish((IInitializationSituationTask) task));
                }
            } else if (msg.what == MSG_DISPATCH_NORMAL_TASK_DONE) {
                dispatchAllNormalTaskFinish();
            }
            // Returning false lets Handler fall through to its own handleMessage after this
            // callback.
            return false;
        }
    }

    /**
     * Runs only on the worker thread, posted from startProceed, so it owns tasks without locking.
     */
    private void startProceedInternal(Class<? extends IInitializationTask> taskClass, String reason) {
        if (tasks.isEmpty()) {
            logs("提前结束 任务执行 因为 任务列表为空" + "\treason:" + reason);
            return;
        }

        logs("开始 执行任务 任务类型:" + taskClass.getSimpleName() + "\treason: " + reason);

        HashMap<String, IInitializationTask> needProceed = new HashMap<>();
        boolean isSituation = IInitializationSituationTask.class.isAssignableFrom(taskClass);

        for (Map.Entry<String, IInitializationTask> entry : tasks.entrySet()) {
            // Selection is by type; the level is cleared to 0 so the sort starts fresh for this
            // batch.
            if (taskClass.isAssignableFrom(entry.getValue().getClass())) {
                ((InitTask) entry.getValue()).setLevel(0);
                needProceed.put(entry.getKey(), entry.getValue());

                if (isSituation) {
                    // Recorded so startProceed holds back the next situation batch until each of
                    // these has been handled.
                    readyTodoSituations.add(((IInitializationSituationTask) entry.getValue()));
                }

            }
        }
        logs("符合" + taskClass.getSimpleName() + "执行条件的 任务数量:" + needProceed.size());
        logs("开始 进行排序任务表" + " 任务类型:" + taskClass.getSimpleName());
        // Messages are sent in the order InitTaskSorter returns.
        List<InitTask> needProceedTasks = InitTaskSorter.sort(needProceed);
        logs("结束 进行排序任务表" + " 任务类型:" + taskClass.getSimpleName());
        for (InitTask task : needProceedTasks) {
            // Removing the task before sending keeps a later batch from picking it up twice.
            tasks.remove(task.getTag());
            executeTask(task);
        }
    }

    private void executeTask(InitTask task) {
        long delayTime = 0;
        // Only situation tasks carry a delay; normal tasks are sent at once.
        if (task instanceof SituationTask) {
            delayTime = ((SituationTask) task).getDelayTime();
        }

        // Tasks with equal delays run in send order within one handler, but tasks on the two
        // threads can interleave.
        if (task.isInThread()) {
            threadHandler.sendMessageDelayed(threadHandler.obtainMessage(MSG_RUN_TASK, task), delayTime);
        } else {
            handler.sendMessageDelayed(handler.obtainMessage(MSG_RUN_TASK, task), delayTime);
        }
    }


    /**
     * Runs on handler's thread from the finish message.
     */
    private void dispatchAllNormalTaskFinish() {
        // normal任务完成，开始所有条件型任务
        threadHandler.post(() -> startProceed(IInitializationSituationTask.class, "normalTasks done event"));
        for (InitializationListener listener : listeners) {
            listener.onAllNormalTaskFinish();
        }
    }

    /**
     * Posts once more, so callbacks run on handler's thread after messages already queued there.
     */
    private void dispatchSituationTaskFinish(IInitializationSituationTask task) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (InitializationListener listener : listeners) {
                    listener.onSituationTaskFinish(task);
                }
            }
        });
    }

    /**
     * Callbacks are invoked on handler's thread.
     */
    public interface InitializationListener {
        void onAllNormalTaskFinish();

        void onNormalTasksFail();

        void onSituationTaskFinish(IInitializationSituationTask task);
    }

    /**
     * Logs at verbose level only in test mode.
     */
    private void logs(String content) {
        if (isInTestMode) {
            Log.v(Initialization.class.getSimpleName(), content);
        }
    }
}
