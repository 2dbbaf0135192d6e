/*
 * Walks one start-up: it registers a listener, three normal tasks and a situation task, starts the
 * normal batch, then switches a network subject from false to true and lets the loopers run so the
 * waiting sync task fires after its delay. Test mode is opened first, under which the tests show a
 * nameless task makes addTask throw. The shared instance is not reset here.
 */
package com.cv.media.lib.common_utils.appinit;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.reactivex.subjects.BehaviorSubject;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * What an app's Application.onCreate does with Initialization, run under Robolectric, the phone's
 * stand-in: {@code mvn -q test -Dtest=InitializationExample}. It prints each step and asserts
 * nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class InitializationExample {

    /**
     * Empty classes used only as tags; their simple names show in the printed task names.
     */
    static class CrashReporter {}
    static class Config {}
    static class Database {}
    static class Sync {}

    @Test
    public void onCreate() {
        // Sends android.util.Log output to standard out, next to the println lines.
        ShadowLog.stream = System.out;
        Initialization initialization = Initialization.getInstance();
        initialization.openTestMode();
        initialization.addListener(new Initialization.InitializationListener() {
            @Override
            public void onAllNormalTaskFinish() {
                System.out.println("listener: onAllNormalTaskFinish");
            }

            @Override
            public void onNormalTasksFail() {
                System.out.println("listener: onNormalTasksFail");
            }

            @Override
            public void onSituationTaskFinish(IInitializationSituationTask task) {
                System.out.println("listener: onSituationTaskFinish " + task);
            }
        });
        initialization.addTask(InitTask.newNormalTask().withInitClass(Config.class)
                .withExecution(() -> System.out.println("task: config read")));
        // Database names Config as its dependency, so the sorter ranks Config one level higher and
        // it prints first.
        initialization.addTask(InitTask.newNormalTask().withInitClass(Database.class)
                .withDependencyInitClass(Config.class)
                .withExecution(() -> System.out.println("task: database opened, after config")));
        // Level 99 puts it first; withThread runs it on a worker looper, so the printed thread is
        // not the main one.
        initialization.addTask(InitTask.newNormalTask().withInitClass(CrashReporter.class)
                .withHighPriority().withThread()
                .withExecution(() -> System.out.println("task: crash reporter, first, on "
                        + Thread.currentThread().getName())));
        // Needs the network and waits 1000 ms after its pass starts, so it cannot run while the
        // subject holds false.
        initialization.addTask(InitTask.newSituationTask().withInitClass(Sync.class)
                .withNeedNetWork().withDelayTime(1000)
                .withExecution(() -> System.out.println("task: sync, once the network is up")));

        // BehaviorSubject replays its latest value to each new subscriber, so false is seen as
        // soon as it is attached.
        BehaviorSubject<Boolean> network = BehaviorSubject.createDefault(false);
        initialization.attachNetWorkObservable(network);
        initialization.startProceed(IInitializationNormalTask.class, "application created");
        // Enough for the normal batch and onAllNormalTaskFinish; sync keeps waiting because the
        // network is still false.
        runLoopers(1000);
        System.out.println("network turns on");
        network.onNext(true);
        // Covers sync's 1000 ms delay with room to spare; its task line and onSituationTaskFinish
        // print in this window.
        runLoopers(3000);
    }

    /**
     * Does the phone's part: the worker thread and the paused main looper work off what is due,
     * while the clock moves on in steps of 100 ms.
     */
    static void runLoopers(long millis) {
        // The bound is inclusive: runLoopers(0) still does one round, and 1000 gives eleven rounds
        // that move the clock 1100 ms.
        for (long time = 0; time <= millis; time += 100) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // Worker loopers are drained of what is due now, so anything they post to the main
                // looper is handled in the same round.
                if (looper != Looper.getMainLooper()) {
                    shadowOf(looper).idle();
                }
            }
            // Moving the clock 100 ms per round is what makes delayed posts, such as a task's
            // delay, fall due.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }
}
