/*
 * Builder view of a situation task: besides the shared setters it stores the work, the network and
 * account conditions and a delay, each returning the same task for chaining.
 */
package com.cv.media.lib.common_utils.appinit;

/**
 * A task that runs after all normal tasks, once its conditions (network, account) hold.
 */
public interface IInitializationSituationTask extends IInitializationTask<IInitializationSituationTask> {

    IInitializationSituationTask withExecution(Runnable runnable);

    /**
     * The tests show such a task held back until the network subject emits true; a false value
     * does not release it.
     */
    IInitializationSituationTask withNeedNetWork();

    IInitializationSituationTask withNeedAccount();

    /**
     * Run the task this many milliseconds after its pass starts.
     */
    IInitializationSituationTask withDelayTime(long millis);

}
