/*
 * Registers the UI actions offered to pages. Both alert and confirm map to ConfirmAction, where
 * the number of button labels decides the dialog form, and showLoading and hideLoading share one
 * loading-dialog manager.
 */
package com.ximalaya.ting.android.mountains.pages.hybrid.jssdk.ui;

import com.ximalaya.ting.android.hybridview.provider.BaseJsSdkProvider;

public class JsSdkUIProvider extends BaseJsSdkProvider {

    public JsSdkUIProvider() {
        addAction("alert", ConfirmAction.class);
        addAction("confirm", ConfirmAction.class);
        addAction("toast", ToastAction.class);
        addAction("input", InputAction.class);
        addAction("showLoading", ShowLoadingAction.class);
        addAction("hideLoading", HideLoadingAction.class);
    }
}
