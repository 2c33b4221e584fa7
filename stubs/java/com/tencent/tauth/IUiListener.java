/*
 * Stand-in for the QQ open SDK's IUiListener (com.tencent.tauth), which no registry serves:
 * the share result callback.
 */
package com.tencent.tauth;

public interface IUiListener {

    void onComplete(Object response);

    void onError(UiError uiError);

    void onCancel();
}
