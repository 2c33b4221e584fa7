package com.ximalaya.reactnative.bundlemanager.sync;

/**
 * A queued task that carries its priority; lower values run first.
 */
public interface PriorityTask extends Runnable {

    PriorityInfo getPriorityInfo();

    class PriorityInfo {
        private final int priority;

        public PriorityInfo(int priority) {
            this.priority = priority;
        }

        public int getPriority() {
            return priority;
        }
    }
}
