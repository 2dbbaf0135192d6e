/*
 * Builder view of a normal task; its only own step stores the work to run and returns the same
 * task so calls chain.
 */
package com.cv.media.lib.common_utils.appinit;

public interface IInitializationNormalTask extends IInitializationTask<IInitializationNormalTask> {

    IInitializationNormalTask withExecution(Runnable runnable);

}
