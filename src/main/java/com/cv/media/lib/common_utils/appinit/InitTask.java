/*
 * Holds what every task shares: its tag, thread flag, dependency tags and levels, with run turning
 * any thrown Exception into a not-done result. The two factories hide NormalTask and SituationTask
 * behind the builder interfaces. InitTaskSorter reads dependencies and extraLevel and writes
 * level, so level is only meaningful right after a sort.
 */
package com.cv.media.lib.common_utils.appinit;

import java.util.ArrayList;
import java.util.List;

/**
 * The base of normal and situation tasks. An app makes its tasks with the two factories and hands
 * them to Initialization.addTask.
 */
public abstract class InitTask {
    /**
     * The init class: the task's name and the key that dependencies refer to.
     */
    protected Class tag;
    /**
     * Set by withThread; the tests see such a task run on a worker looper rather than the main
     * one.
     */
    protected boolean inThread;
    /**
     * Tag classes this task must follow; the sorter looks each up in the batch by class name.
     */
    protected final List<Class> dependencies = new ArrayList<>();
    /**
     * The place in a sorted batch, highest first. InitTaskSorter works it out from extraLevel.
     */
    int level;
    /**
     * Zero unless withHighPriority sets it to 99; every sort starts level from this value again.
     */
    int extraLevel;

    public static IInitializationNormalTask newNormalTask() {
        return new NormalTask();
    }

    public static IInitializationSituationTask newSituationTask() {
        return new SituationTask();
    }

    /**
     * @return whether the task is done; false, or an exception, has it run again.
     */
    protected abstract boolean proceed();

    /**
     * Catches Exception only, so an Error thrown by the work still propagates to the caller.
     */
    boolean run() {
        try {
            return proceed();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * @return the init class's name, or null when none was given
     */
    public String getTag() {
        // tag stays null when withInitClass was never called or was called with null.
        return tag == null ? null : tag.getName();
    }

    public boolean isInThread() {
        return inThread;
    }

    void setLevel(int level) {
        this.level = level;
    }

    protected void setExtraLevel(int extraLevel) {
        this.extraLevel = extraLevel;
    }

    @Override
    public String toString() {
        // Uses the simple name, so the tests can compare against strings such as NormalTask(A).
        return getClass().getSimpleName() + "(" + (tag == null ? null : tag.getSimpleName()) + ")";
    }
}
