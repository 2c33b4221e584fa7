/*
 * A response exposes a result and an error, both untyped objects.
 */
package com.ximalaya.ting.android.data;

public interface IResponse {
    Object result();

    Object error();

}
