/*
 * Holds an integer type code paired with an arbitrary parameter array.
 */
package com.ximalaya.android.recordmodule.data;

public class Args {
    public int type;
    public Object[] params;

    public Args(int type, Object[] params) {
        this.type = type;
        this.params = params;
    }
}
