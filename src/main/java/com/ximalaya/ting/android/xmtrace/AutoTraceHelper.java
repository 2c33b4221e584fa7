package com.ximalaya.ting.android.xmtrace;

/** Hooks a page gives the tracer. */
public class AutoTraceHelper {
    /**
     * Data of a page appended to its exposure. A page hands it in as the tag of its root view;
     * null means not loaded yet, and the exposure waits for it.
     */
    public interface IDataProvider {
        Object getData();
    }
}
