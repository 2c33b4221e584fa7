package com.ximalaya.ting.android.xmtrace;

/** Hooks a page gives the tracer. */
public class AutoTraceHelper {
    /** Binds the data a view shows, for the tracer to read on a click of the view. */
    public static void bindData(android.view.View view, Object data) {
        if (view != null) view.setTag(R.id.trace_id_key_bind_data, data);
    }

    /**
     * Data of a page appended to its exposure. A page hands it in as the tag of its root view;
     * null means not loaded yet, and the exposure waits for it.
     */
    public interface IDataProvider {
        Object getData();
    }
}
