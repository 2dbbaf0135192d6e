/*
 * Keeps a situation task's settings behind the builder interface: each with-method writes one
 * field and returns this, and proceed runs the stored work. The condition flags and the delay are
 * package-visible and only stored here; what reads them decides when the task may run.
 */
package com.cv.media.lib.common_utils.appinit;

/**
 * Runs after all normal tasks, when its conditions hold, after its delay. One that cannot run or
 * fails waits for the next trigger.
 */
final class SituationTask extends InitTask implements IInitializationSituationTask {
    /**
     * May stay null; proceed then does nothing and still reports done.
     */
    private Runnable runnable;
    boolean needNetWork;
    boolean needAccount;
    /**
     * Zero unless set; the tests treat it as milliseconds counted from when the task's pass
     * starts.
     */
    private long delayTime;

    long getDelayTime() {
        return delayTime;
    }

    @Override
    protected boolean proceed() {
        if (runnable != null) {
            runnable.run();
        }
        // Always true: failure shows only as an exception, which run turns into false.
        return true;
    }

    @Override
    public IInitializationSituationTask withExecution(Runnable runnable) {
        this.runnable = runnable;
        return this;
    }

    @Override
    public IInitializationSituationTask withNeedNetWork() {
        needNetWork = true;
        return this;
    }

    @Override
    public IInitializationSituationTask withNeedAccount() {
        needAccount = true;
        return this;
    }

    @Override
    public IInitializationSituationTask withDelayTime(long millis) {
        delayTime = millis;
        return this;
    }

    @Override
    public IInitializationSituationTask withDependencyInitClass(Class tagClz) {
        // A null dependency is not stored, so the sorter never calls getName on null.
        if (tagClz == null) return this;
        dependencies.add(tagClz);
        return this;
    }

    @Override
    public IInitializationSituationTask withInitClass(Class tagClz) {
        // A later call overwrites; passing null leaves the task nameless, which the tests show
        // dropped, or refused in test mode.
        tag = tagClz;
        return this;
    }

    @Override
    public IInitializationSituationTask withThread() {
        this.inThread = true;
        return this;
    }

    @Override
    public IInitializationSituationTask withHighPriority() {
        // 99 puts the task above plain tasks at 0, while anything it depends on in the batch still
        // ranks higher.
        setExtraLevel(99);
        return this;
    }
}
