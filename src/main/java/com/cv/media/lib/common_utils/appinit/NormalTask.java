/*
 * Normal task that runs an optional Runnable and reports success once it returns; each builder
 * method returns this task for chaining.
 */
package com.cv.media.lib.common_utils.appinit;

final class NormalTask extends InitTask implements  IInitializationNormalTask {
    private Runnable runnable;

    public NormalTask() {
    }

    @Override
    protected boolean proceed() {
        if (runnable != null) {
            runnable.run();
        }
        // Returning true counts the task done; with no runnable set it succeeds without doing
        // anything.
        return true;
    }

    @Override
    public IInitializationNormalTask withExecution(Runnable runnable) {
        this.runnable = runnable;
        return this;
    }

    @Override
    public IInitializationNormalTask withDependencyInitClass(Class tagClz) {
        // A null dependency is ignored rather than stored.
        if (tagClz == null) return this;
        dependencies.add(tagClz);
        return this;
    }

    @Override
    public IInitializationNormalTask withInitClass(Class tagClz) {
        tag = tagClz;
        return this;
    }

    @Override
    public IInitializationNormalTask withThread() {
        this.inThread = true;
        return this;
    }

    @Override
    public IInitializationNormalTask withHighPriority() {
        setExtraLevel(99);
        return this;
    }
}
