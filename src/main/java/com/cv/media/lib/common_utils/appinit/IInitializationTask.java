/*
 * Fluent builder contract whose setters each return the task's own concrete type.
 */
package com.cv.media.lib.common_utils.appinit;

public interface IInitializationTask<T extends IInitializationTask> {

    T withInitClass(Class tagClz);

    T withDependencyInitClass(Class tagClz);

    T withThread();

    T withHighPriority();

}
