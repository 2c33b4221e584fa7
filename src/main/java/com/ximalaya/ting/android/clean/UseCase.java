package com.ximalaya.ting.android.clean;

import java.io.IOException;

/**
 * One piece of work taking request values and answering through its callback (asynchronously) or
 * its return value (synchronously).
 */
public abstract class UseCase<Q extends UseCase.RequestValues, P extends UseCase.ResponseValue> {

    private Q mRequestValues;

    private UseCaseCallback<P> mUseCaseCallback;

    public void setRequestValues(Q requestValues) {
        mRequestValues = requestValues;
    }

    public Q getRequestValues() {
        return mRequestValues;
    }

    public UseCaseCallback<P> getUseCaseCallback() {
        return mUseCaseCallback;
    }

    public void setUseCaseCallback(UseCaseCallback<P> useCaseCallback) {
        mUseCaseCallback = useCaseCallback;
    }

    void run() {
        executeUseCase(mRequestValues);
    }

    protected abstract void executeUseCase(Q requestValues);

    protected abstract P executeSyncUseCase(Q requestValues) throws IOException;

    /**
     * Data passed to a request.
     */
    public interface RequestValues {
    }

    /**
     * Data received from a request.
     */
    public interface ResponseValue {
    }

    /**
     * onSuccess and onError arrive on the main thread; the InThread variants first, on the thread
     * that produced the result.
     */
    public interface UseCaseCallback<R> {
        void onSuccess(R response);

        void onError(Exception e);

        void onErrorInThread(Exception e);

        void onSucessInThread(R response);
    }
}
