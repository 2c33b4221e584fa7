/*
 * Base presenter that pairs a view with an optional model and registers itself with both when
 * constructed. The view is held weakly so the presenter doesn't keep it alive.
 */
package com.ximalaya.ting.android.mountains.base;

import java.lang.ref.WeakReference;

public abstract class BasePresenter<V extends IBaseView, M extends IBaseModel> implements IBasePresenter {

    private WeakReference<V> viewReference;
    private M model;

    public BasePresenter(V view, M model) {
        this.viewReference = new WeakReference<>(view);
        this.model = model;
        view.setPresenter(this);
        if (model != null) {
            model.setPresenter(this);
        }
    }

    public V getView() {
        // Returns null once the view has been collected, so callers must check for null.
        return viewReference != null ? viewReference.get() : null;
    }

    public M getModel() {
        return model;
    }
}
