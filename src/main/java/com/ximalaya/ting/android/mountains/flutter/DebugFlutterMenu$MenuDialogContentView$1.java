/*
 * Callback for a bundle download started from the debug menu. On success it resets the Flutter
 * view's path. On failure it shows a toast asking to retry and closes the menu dialog.
 */
package com.ximalaya.ting.android.mountains.flutter;

class DebugFlutterMenu$MenuDialogContentView$1 implements FlutterUtils.OnFlutterBundleListener {
    final DebugFlutterMenu.MenuDialogContentView contentView;

    DebugFlutterMenu$MenuDialogContentView$1(DebugFlutterMenu.MenuDialogContentView contentView) {
        this.contentView = contentView;
    }

    @Override
    public void onSuccess() {
        contentView.xmDebugFlutterView.resetPath();
    }

    @Override
    public void onFail(Exception e) {
        FlutterUtils.safeToast(contentView.getContext(), "加载失败，请重试");
        contentView.parentDialog.dismiss();
    }
}
