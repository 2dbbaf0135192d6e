/*
 * Checks Initialization through its public calls under Robolectric: order and threads of normal
 * tasks, retries, listener timing, situation conditions and delays, nameless and duplicate tasks,
 * reset, and the sorter on its own. Each test starts from a reset instance and moves time with
 * runLoopers. Tasks append their simple class name to ran; listeners append to heard, with ran's
 * size at the moment of the finish call.
 */
package com.cv.media.lib.common_utils.appinit;

import static com.cv.media.lib.common_utils.appinit.InitializationExample.runLoopers;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InitializationTest {

    /**
     * Tag classes; their simple names are what ran and toString show.
     */
    static class A {}
    static class B {}
    static class C {}
    static class D {}
    static class E {}

    /** The tasks that ran, in order, marked when off the main thread. */
    private final List<String> ran = Collections.synchronizedList(new ArrayList<>());
    /** What the listeners heard. */
    private final List<String> heard = new ArrayList<>();
    /**
     * Attempt counter for failOnceThenRecord; JUnit makes a new test object per test, so it starts
     * at 0 each time.
     */
    private int tries;
    private Initialization initialization;

    @Before
    public void setUp() {
        // Drops the shared instance so tasks, listeners and finished state from an earlier test do
        // not leak in.
        Initialization.reset();
        initialization = Initialization.getInstance();
    }

    private Runnable record(Class initClass) {
        // The looper is read when the task runs, not when the lambda is made.
        return () -> ran.add(initClass.getSimpleName()
                + (Looper.myLooper() == Looper.getMainLooper() ? "" : " off main"));
    }

    /** Throws the first time it runs. */
    private Runnable failOnceThenRecord(Class initClass) {
        return () -> {
            // Post-increment: the first call sees 0 and throws, later calls record, so tries ends
            // as the number of attempts.
            if (tries++ == 0) {
                throw new IllegalStateException("first try");
            }
            record(initClass).run();
        };
    }

    private IInitializationNormalTask normal(Class initClass) {
        return InitTask.newNormalTask().withInitClass(initClass).withExecution(record(initClass));
    }

    private IInitializationSituationTask situation(Class initClass) {
        return InitTask.newSituationTask().withInitClass(initClass).withExecution(record(initClass));
    }

    private Initialization.InitializationListener listener(String name) {
        return new Initialization.InitializationListener() {
            @Override
            public void onAllNormalTaskFinish() {
                // ran.size() taken at callback time proves how many normal tasks had already
                // finished.
                heard.add(name + " finish after " + ran.size());
            }

            @Override
            public void onNormalTasksFail() {
            }

            @Override
            public void onSituationTaskFinish(IInitializationSituationTask task) {
                heard.add(name + " " + task);
            }
        };
    }

    private void startNormalTasks() {
        // Starts the normal batch, then advances the clock 1100 ms over eleven rounds.
        initialization.startProceed(IInitializationNormalTask.class, "test");
        runLoopers(1000);
    }

    @Test
    public void normalTasksRunOnceInOrderOnTheirThreads() {
        // B is added before the A it depends on, so only the dependency can put A first.
        initialization.addTask(normal(B.class).withDependencyInitClass(A.class));
        initialization.addTask(normal(A.class));
        initialization.addTask(normal(C.class).withHighPriority());
        initialization.addTask(normal(D.class).withThread());
        startNormalTasks();
        // D ran on a worker, so its place in ran is not fixed; it is taken out before the order
        // check.
        assertTrue(ran.remove("D off main"));
        // C at 99, then A raised to 1 by B's dependency, then B at 0.
        assertEquals(Arrays.asList("C", "A", "B"), ran);

        // A task added after the batch has run is not run by a second start.
        initialization.addTask(normal(E.class));
        startNormalTasks();
        assertEquals(Arrays.asList("C", "A", "B"), ran);
    }

    @Test
    public void failedTaskRunsAgainAndListenersHearOnceAllAreDone() {
        initialization.addListener(listener("kept"));
        Initialization.InitializationListener removed = listener("removed");
        initialization.addListener(removed);
        initialization.removeListener(removed);
        // One round drains any posted listener calls before tasks exist; heard must stay empty
        // here.
        runLoopers(0);
        initialization.addTask(InitTask.newNormalTask().withInitClass(A.class)
                .withExecution(failOnceThenRecord(A.class)));
        initialization.addTask(normal(B.class));
        startNormalTasks();
        // Two attempts: the first throw was caught and A ran again.
        assertEquals(2, tries);
        // Heard once, only by the kept listener, and only after the retried A and B both ran.
        assertEquals(Arrays.asList("kept finish after 2"), heard);

        initialization.addListener(listener("late"));
        // A listener added after the batch is done is told on the next round, with the same count.
        runLoopers(0);
        assertEquals(Arrays.asList("kept finish after 2", "late finish after 2"), heard);
    }

    @Test
    public void situationTasksRunOnceTheirConditionsHold() {
        // PublishSubject holds no value, so no condition counts as met until onNext.
        PublishSubject<Boolean> network = PublishSubject.create();
        PublishSubject<Boolean> account = PublishSubject.create();
        initialization.attachNetWorkObservable(network);
        initialization.attachAccountObservable(account);
        initialization.addListener(listener("l"));
        initialization.addTask(normal(A.class));
        initialization.addTask(situation(B.class));
        initialization.addTask(situation(C.class).withNeedNetWork().withDelayTime(1000));
        initialization.addTask(situation(D.class).withNeedAccount());
        initialization.addTask(InitTask.newSituationTask().withInitClass(E.class)
                .withExecution(failOnceThenRecord(E.class)));
        startNormalTasks();
        // B has no conditions and runs right after A; C and D wait, and E threw once.
        assertEquals(Arrays.asList("A", "B"), ran);
        // The failed E is not retried in a loop; it waits for the next trigger.
        assertEquals(1, tries);

        network.onNext(false);
        runLoopers(1000);
        // A false network value releases nothing, not even the waiting E.
        assertEquals(Arrays.asList("A", "B"), ran);

        network.onNext(true);
        runLoopers(500);
        // True network retries E at once; C still waits, as 500 moves the clock only 600 ms.
        assertEquals(Arrays.asList("A", "B", "E"), ran);
        runLoopers(500);
        // The second call brings the total to 1200 ms, past C's 1000 ms delay.
        assertEquals(Arrays.asList("A", "B", "E", "C"), ran);

        account.onNext(true);
        runLoopers(1000);
        assertEquals(Arrays.asList("A", "B", "E", "C", "D"), ran);
        // Situation finishes arrive in run order; the finish count of 1 shows situation tasks are
        // not part of the normal batch.
        assertEquals(Arrays.asList("l finish after 1", "l SituationTask(B)", "l SituationTask(E)",
                "l SituationTask(C)", "l SituationTask(D)"), heard);
    }

    @Test
    public void taskWithoutInitClassIsDroppedOrRefusedInTestMode() {
        // No withInitClass, so its tag is null.
        IInitializationNormalTask nameless = InitTask.newNormalTask().withExecution(record(B.class));
        initialization.addListener(listener("l"));
        initialization.addTask(nameless);
        initialization.addTask(normal(A.class));
        startNormalTasks();
        assertEquals(Arrays.asList("A"), ran);
        // Outside test mode the nameless task is dropped without error: only A runs and the count
        // is 1.
        assertEquals(Arrays.asList("l finish after 1"), heard);

        initialization.openTestMode();
        // The same call in test mode throws instead.
        assertThrows(RuntimeException.class, () -> initialization.addTask(nameless));
    }

    @Test
    public void resetGivesANewInstanceWithoutTheOldTasks() {
        initialization.addTask(normal(A.class));
        Initialization.reset();
        Initialization fresh = Initialization.getInstance();
        // reset drops the instance, so getInstance builds a new one.
        assertNotSame(initialization, fresh);

        fresh.addTask(normal(B.class));
        fresh.startProceed(IInitializationNormalTask.class, "test");
        runLoopers(1000);
        // A, added to the old instance, never runs.
        assertEquals(Arrays.asList("B"), ran);
    }

    @Test
    public void sameInitClassReplacesTheEarlierTaskAndCountsOnce() {
        initialization.addListener(listener("l"));
        initialization.addTask(normal(B.class));
        initialization.addTask(normal(A.class));
        // Same tag as the earlier A, so it replaces it; its work records C.
        initialization.addTask(normal(A.class).withExecution(record(C.class)));
        startNormalTasks();
        assertFalse(ran.contains("A"));
        // Keyed by tag, the batch holds two tasks, B and the second A, so the count is 2, not 3.
        assertEquals(Arrays.asList("l finish after 2"), heard);
    }

    @Test
    public void sorterPutsDependenciesFirstAndIgnoresThoseOutsideTheBatch() {
        HashMap<String, IInitializationTask> batch = new HashMap<>();
        for (IInitializationTask task : Arrays.asList(normal(D.class).withDependencyInitClass(E.class),
                normal(C.class).withHighPriority().withDependencyInitClass(B.class),
                normal(B.class).withDependencyInitClass(A.class), normal(A.class))) {
            // Keyed by getTag, the same key the sorter uses to find dependencies.
            batch.put(((InitTask) task).getTag(), task);
        }
        List<String> order = new ArrayList<>();
        for (InitTask task : InitTaskSorter.sort(batch)) {
            order.add(task.toString());
        }
        // A at 101, B at 100, C at 99, D at 0; D's dependency E is not in the batch and is
        // ignored.
        assertEquals(Arrays.asList("NormalTask(A)", "NormalTask(B)", "NormalTask(C)", "NormalTask(D)"),
                order);
    }
}
