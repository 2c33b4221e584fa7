/*
 * Lists the container events a listener receives: reset, destroy, back presses, start and stop,
 * resume and pause, and activity results. DefaultLifeCycleListener implements each one as a no-op,
 * so a subclass overrides only the events it needs.
 */
package com.ximalaya.ting.android.hybridview;

import android.content.Intent;

/**
 * Container lifecycle events that actions and views listen to.
 */
public interface IlifeCycleListener {

    void reset(IJsSdkContainer container);

    void onDestroy(IJsSdkContainer container);

    /**
     * @return true when the back press was consumed
     */
    boolean onBack();

    void onStart();

    void onStop();

    void onResume();

    void onPause();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    class DefaultLifeCycleListener implements IlifeCycleListener {
        @Override
        public void reset(IJsSdkContainer container) {
        }

        @Override
        public void onDestroy(IJsSdkContainer container) {
        }

        @Override
        public boolean onBack() {
            // Returning false reports the back press as not consumed.
            return false;
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onStop() {
        }

        @Override
        public void onResume() {
        }

        @Override
        public void onPause() {
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
        }
    }
}
