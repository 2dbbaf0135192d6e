/*
 * Ranks one batch by raising levels. Each task starts at its extra level; then, pass after pass,
 * every dependency found in the batch is lifted to one above the task needing it, so levels only
 * grow. A stable sort by level, descending, gives the result; tasks of equal level keep the
 * HashMap's iteration order, which is not fixed.
 */
package com.cv.media.lib.common_utils.appinit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Orders one batch of tasks, keyed by tag, for sending.
 */
final class InitTaskSorter {

    /**
     * Static use only.
     */
    private InitTaskSorter() {
    }

    /**
     * A task comes after every task of the batch that it depends on, and otherwise by level,
     * highest first. A task's level is its extra level (99 for withHighPriority) or one more than
     * the level of a task that depends on it, whichever is higher, so what a high-priority task
     * needs comes before it. A dependency outside the batch is ignored.
     */
    static List<InitTask> sort(HashMap<String, IInitializationTask> batch) {
        List<InitTask> sorted = new ArrayList<>();
        for (IInitializationTask task : batch.values()) {
            InitTask initTask = (InitTask) task;
            // Reset from extraLevel on every call, so a level left by an earlier sort does not
            // carry over.
            initTask.setLevel(initTask.extraLevel);
            sorted.add(initTask);
        }
        // No chain is longer than the batch, so this many passes settle every level.
        for (int pass = 0; pass < sorted.size(); pass++) {
            for (InitTask task : sorted) {
                for (Class dependency : task.dependencies) {
                    // Keyed by class name, the same key getTag gives, so a dependency that names
                    // no task of the batch yields null and is skipped.
                    InitTask needed = (InitTask) batch.get(dependency.getName());
                    // Example: C at 99 needs B, which needs A. B becomes 100 and A 101, in the
                    // first pass if C is visited before B, otherwise in a later one.
                    if (needed != null && needed.level <= task.level) {
                        needed.setLevel(task.level + 1);
                    }
                }
            }
        }
        // Stable, so equal levels, such as several plain tasks at 0, stay in the order values()
        // gave them.
        sorted.sort((a, b) -> Integer.compare(b.level, a.level));
        return sorted;
    }
}
