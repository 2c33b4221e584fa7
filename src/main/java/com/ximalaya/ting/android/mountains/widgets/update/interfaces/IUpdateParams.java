/*
 * Contract for an update prompt; each setter returns the same IUpdateParams, so version, content,
 * URL, force and ignore flags can be chained before show, update or dismiss.
 */
package com.ximalaya.ting.android.mountains.widgets.update.interfaces;

public interface IUpdateParams {
    int contentViewId();
    void show();
    void update();
    void dismiss();

    IUpdateParams setVersion(String version);

    IUpdateParams setUpdateContent(String updateContent);

    IUpdateParams setUpdateUrl(String url);

    IUpdateParams setForceUpdate(boolean isForce);

    IUpdateParams setIgnoreShowing(boolean ignore);
    boolean shouldShowIgnore();

    boolean isForceUpdate();
    boolean isShowing();
}
