/*
 * Hands each use case to a scheduler along with its request values and a wrapped callback. Each
 * result the use case reports then reaches the caller twice: first through the InThread method on
 * the reporting thread, then through the plain method posted to the main looper. getInstance
 * builds one shared handler over a cached thread pool. executeSync skips both the scheduler and
 * the callback.
 */
package com.ximalaya.ting.android.clean;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs use cases on a thread pool and hands their results to the main thread.
 */
public class UseCaseHandler {

    /**
     * Built on the first getInstance call under the class lock, so every caller of getInstance
     * shares one handler and one pool.
     */
    private static UseCaseHandler INSTANCE;

    private final UseCaseScheduler mUseCaseScheduler;

    public UseCaseHandler(UseCaseScheduler useCaseScheduler) {
        mUseCaseScheduler = useCaseScheduler;
    }

    public static synchronized UseCaseHandler getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new UseCaseHandler(new UseCaseThreadPoolScheduler());
        }
        return INSTANCE;
    }

    public <T extends UseCase.RequestValues, R extends UseCase.ResponseValue> void execute(
            final UseCase<T, R> useCase, T values, UseCase.UseCaseCallback<R> callback) {
        // Values and callback are set before scheduling, since run reads the stored values on the
        // pool thread.
        useCase.setRequestValues(values);
        // The caller's callback is wrapped, so the use case's own onSuccess or onError calls are
        // routed through the scheduler.
        useCase.setUseCaseCallback(new UiCallbackWrapper<>(callback, mUseCaseScheduler));
        mUseCaseScheduler.execute(new Runnable() {
            @Override
            public void run() {
                useCase.run();
            }
        });
    }

    /**
     * Runs the use case on the calling thread and returns its result.
     */
    public <T extends UseCase.RequestValues, R extends UseCase.ResponseValue> R executeSync(
            UseCase<T, R> useCase, T values) throws IOException {
        useCase.setRequestValues(values);
        // No callback is set and no scheduler is used; the result or the IOException comes
        // straight back on the calling thread.
        return useCase.executeSyncUseCase(values);
    }

    private static final class UiCallbackWrapper<V extends UseCase.ResponseValue> implements UseCase.UseCaseCallback<V> {
        private final UseCase.UseCaseCallback<V> mCallback;
        private final UseCaseScheduler mScheduler;

        UiCallbackWrapper(UseCase.UseCaseCallback<V> callback, UseCaseScheduler scheduler) {
            mCallback = callback;
            mScheduler = scheduler;
        }

        /**
         * The in-thread call runs at once on the reporting thread; the plain call is posted and
         * runs later on the main thread.
         */
        @Override
        public void onSuccess(V response) {
            mScheduler.notifyResponseInThread(response, mCallback);
            mScheduler.notifyResponse(response, mCallback);
        }

        @Override
        public void onError(Exception e) {
            mScheduler.onErrorInThread(mCallback, e);
            mScheduler.onError(mCallback, e);
        }

        /**
         * The InThread variants forward only the in-thread call, and nothing is posted.
         */
        @Override
        public void onErrorInThread(Exception e) {
            mScheduler.onErrorInThread(mCallback, e);
        }

        @Override
        public void onSucessInThread(V response) {
            mScheduler.notifyResponseInThread(response, mCallback);
        }
    }

    /**
     * Work on a cached thread pool; results posted to the main looper.
     */
    static final class UseCaseThreadPoolScheduler implements UseCaseScheduler {
        private final Handler mHandler = new Handler(Looper.getMainLooper());
        /**
         * Each task gets an idle thread or a new one, so use cases never wait in a queue behind
         * each other.
         */
        private final ExecutorService mExecutor = Executors.newCachedThreadPool();

        @Override
        public void execute(Runnable runnable) {
            mExecutor.execute(runnable);
        }

        @Override
        public <V extends UseCase.ResponseValue> void notifyResponse(final V response, final UseCase.UseCaseCallback<V> useCaseCallback) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    useCaseCallback.onSuccess(response);
                }
            });
        }

        @Override
        public <V extends UseCase.ResponseValue> void onError(final UseCase.UseCaseCallback<V> useCaseCallback, final Exception e) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    useCaseCallback.onError(e);
                }
            });
        }

        @Override
        public <V extends UseCase.ResponseValue> void onErrorInThread(UseCase.UseCaseCallback<V> useCaseCallback, Exception e) {
            // Runs directly, on whichever thread reported the result.
            useCaseCallback.onErrorInThread(e);
        }

        @Override
        public <V extends UseCase.ResponseValue> void notifyResponseInThread(V response, UseCase.UseCaseCallback<V> useCaseCallback) {
            useCaseCallback.onSucessInThread(response);
        }
    }
}
