/*
 * Orders Runnables: nulls sort first, then plain Runnables, then PriorityTask instances, and two
 * PriorityTasks compare by ascending priority value. All other pairs compare equal.
 */
package com.ximalaya.reactnative.bundlemanager.sync;

import java.util.Comparator;

public class PriorityTaskComparator implements Comparator {
    @Override
    public int compare(Object lhs, Object rhs) {
        return comparePriority((Runnable) lhs, (Runnable) rhs);
    }

    public int comparePriority(Runnable lhs, Runnable rhs) {
        if (lhs == null) {
            return (rhs == null) ? 0 : -1;
        }
        if (rhs == null) {
            return 1;
        }
        if (PriorityTask.class.isInstance(lhs)) {
            if (PriorityTask.class.isInstance(rhs)) {
                int lhsPrio = ((PriorityTask) lhs).getPriorityInfo().getPriority();
                int rhsPrio = ((PriorityTask) rhs).getPriorityInfo().getPriority();
                // Three-way comparison of the two priorities, e.g. 5 against 3 gives 1, so the
                // task with priority 3 sorts first.
                return (lhsPrio > rhsPrio) ? 1 : ((lhsPrio < rhsPrio) ? -1 : 0);
            }
            return 1;
        } else if (PriorityTask.class.isInstance(rhs)) {
            return -1;
        }

        return 0;
    }
}
