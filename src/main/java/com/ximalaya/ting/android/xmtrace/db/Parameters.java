package com.ximalaya.ting.android.xmtrace.db;

/** A batch read from the trace table: the rows joined by newlines and the highest row id. */
public class Parameters {
    private final String contents;
    private final int id;

    public Parameters(String contents, int id) {
        this.contents = contents;
        this.id = id;
    }

    public String getContents() {
        return contents;
    }

    public int getId() {
        return id;
    }
}
