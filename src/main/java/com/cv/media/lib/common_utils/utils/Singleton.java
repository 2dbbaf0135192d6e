/*
 * Lazy holder of one instance: subclasses supply create, and get and clear both lock on the
 * holder, so a get racing a clear returns the old instance or a new one. If create returns null,
 * the next get calls it again.
 */
package com.cv.media.lib.common_utils.utils;

/**
 * Holds one lazily created instance. get() creates it once, thread-safe; clear() drops it, so the
 * next get() creates a new one.
 */
public abstract class Singleton<T> {
    private T instance;

    protected abstract T create();

    public synchronized T get() {
        if (instance == null) {
            instance = create();
        }
        return instance;
    }

    /** Returns the dropped instance, or null. */
    public synchronized T clear() {
        T old = instance;
        instance = null;
        return old;
    }
}
