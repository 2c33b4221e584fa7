/*
 * Builds and drives the app update dialog: the constructor inflates its layout through
 * LayoutInflaterAgent, wires the ignore and update buttons, and sets up cancel handling. Callers
 * fill it through the chained IUpdateParams setters for version text, content text, URL, check
 * result and force flag, and then call show. The update button passes the URL and the size and MD5
 * from the check result to UpdateService, while the ignore button only dismisses. With force
 * update on, the ignore button is hidden and cancelling the dialog ends the process.
 */
package com.ximalaya.ting.android.mountains.widgets.update;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.ximalaya.commonaspectj.LayoutInflaterAgent;
import com.ximalaya.qunfeng.R;
import com.ximalaya.ting.android.mountains.pages.main.MainActivity;
import com.ximalaya.ting.android.mountains.pages.main.main.model.UpdateModel;
import com.ximalaya.ting.android.mountains.widgets.update.interfaces.IUpdateParams;
import com.ximalaya.ting.android.mountains.widgets.update.service.UpdateService;
import com.ximalaya.ting.android.xmtrace.PluginAgent;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

public class UpdateContent implements IUpdateParams {
    /**
     * Join points describing the inflate and show calls, built once in the static block before any
     * instance exists.
     */
    private static JoinPoint.StaticPart inflateJoinPoint = null;
    private static JoinPoint.StaticPart showJoinPoint = null;
    private final Context context;
    private Dialog dialog;
    private boolean isForceUpdate;
    private String updateUrl;
    private UpdateModel checkVersionResult;
    private TextView updateContent;
    private TextView updateVersion;
    private TextView tvUpdate;
    private TextView ignoreUpdate;
    private boolean isShowIgnore;
    private View mView;

    private static class CheckVersionResult {

    }

    static {
        initJoinPoints();
    }

    private static void initJoinPoints() {
        Factory creator = new Factory("UpdateContent.java", UpdateContent.class);
        inflateJoinPoint = creator.makeSJP("method-call", creator.makeMethodSig("1", "inflate",
                "android.view.LayoutInflater", "int:android.view.ViewGroup", "resource:root", "", "android.view.View"), 43);
        showJoinPoint = creator.makeSJP("method-call", creator.makeMethodSig("1", "show",
                "android.app.Dialog", "", "", "", "void"), 124);
    }

    public UpdateContent(Context context) {
        // Any Throwable from setup, checked ones included, is rethrown unchanged through rethrow.
        try {
            this.context = context;
            LayoutInflater inflater = LayoutInflater.from(context);
            int layoutId = contentViewId();
            // inflate through the layout inflater aspect
            JoinPoint joinPoint = Factory.makeJP(inflateJoinPoint, this, inflater, Conversions.intObject(layoutId), null);
            LayoutInflaterAgent inflaterAgent = LayoutInflaterAgent.getInstance();
            // The closure ends in inflateAroundBody with a null root, so the view comes back
            // unattached and can become the dialog's content below.
            View view = (View) inflaterAgent.aroundInflate(new UpdateContent$AjcClosure1(
                    new Object[]{this, inflater, Conversions.intObject(layoutId), null, joinPoint}).linkClosureAndJoinPoint(4112));
            mView = view;
            updateVersion = view.findViewById(R.id.update_version);
            updateContent = view.findViewById(R.id.update_content);
            tvUpdate = view.findViewById(R.id.tv_update);
            ignoreUpdate = view.findViewById(R.id.ignore_update);
            dialog = new Dialog(context, R.style.updateDialog);
            dialog.setContentView(view);
            // Touches outside the dialog do not close it, but the back key does, and that goes
            // through the cancel listener below.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(true);
            Window win = dialog.getWindow();
            WindowManager.LayoutParams lp = win.getAttributes();
            lp.gravity = Gravity.CENTER;
            win.setAttributes(lp);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // A back-key cancel lands here. isForceUpdate is read at cancel time, so a
                    // setForceUpdate call made after construction still takes effect.
                    if (isForceUpdate) {
                        // 强制升级时取消对话框就关闭程序
                        dialog.dismiss();
                        System.exit(0);
                    } else {
                        dialog.dismiss();
                    }
                }
            });
            // The ignore button dismisses the dialog and the update button calls update(); both go
            // through the click aspect.
            ignoreUpdate.setOnClickListener(new UpdateContent$2(this));

            tvUpdate.setOnClickListener(new UpdateContent$3(this));
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    static final View inflateAroundBody(UpdateContent content, LayoutInflater inflater, int resource, ViewGroup root,
                                        JoinPoint joinPoint) {
        return inflater.inflate(resource, root);
    }

    @Override
    public boolean shouldShowIgnore() {
        return isShowIgnore;
    }

    @Override
    public IUpdateParams setIgnoreShowing(boolean isShow) {
        this.isShowIgnore = isShow;
        return this;
    }

    @Override
    public int contentViewId() {
        return R.layout.dialog_update;
    }


    @Override
    public IUpdateParams setUpdateContent(String content) {
        updateContent.setText(content);
        return this;
    }

    @Override
    public IUpdateParams setVersion(String version) {
        updateVersion.setText(version);
        return this;
    }


    public IUpdateParams setCheckVersionResult(UpdateModel result) {
        this.checkVersionResult = result;
        return this;
    }

    @Override
    public IUpdateParams setUpdateUrl(String url) {
        this.updateUrl = url;
        return this;
    }

    @Override
    public void show() {
        // A second show while the dialog is visible does nothing. The finally block makes
        // PluginAgent record the show even if dialog.show throws.
        if (!dialog.isShowing()) {
            JoinPoint joinPoint = Factory.makeJP(showJoinPoint, this, dialog);
            try {
                dialog.show();
            } finally {
                PluginAgent.aspectOf().afterDialogShow(joinPoint);
            }
        }
    }

    @Override
    public void dismiss() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    public void update() {
        // Needs setUpdateUrl and setCheckVersionResult to be called first and a MainActivity as
        // the context. When the URL is set, a null check result or another context type raises an
        // exception that is caught and only printed, so nothing is downloaded.
        try {
            // A null or empty URL does nothing; otherwise UpdateService downloads the APK and
            // checks it against the version check's size and MD5.
            if (!TextUtils.isEmpty(updateUrl)) {
                // The APK name is the fixed prefix plus the version number; a version number of
                // 230, for example, gives qunfeng_230.
                downloadNewApk("qunfeng_" + checkVersionResult.getVersionNo(), checkVersionResult, (MainActivity) context);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    @Override
    public boolean isForceUpdate() {
        return this.isForceUpdate;
    }

    @Override
    public IUpdateParams setForceUpdate(boolean isForce) {
        this.isForceUpdate = isForce;
        if (isForceUpdate) {
            // INVISIBLE rather than GONE keeps the button's space, so the layout does not shift
            // between the two modes.
            ignoreUpdate.setVisibility(View.INVISIBLE);
        } else {
            ignoreUpdate.setVisibility(View.VISIBLE);
        }
        return this;
    }

    @Override
    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    /**
     * Hands the download to UpdateService through intent extras. startService only queues the
     * start, so this method returns at once.
     */
    private void downloadNewApk(String newApkName, final UpdateModel result,
                                MainActivity activity) {
        Intent intent = new Intent(activity, UpdateService.class);
        intent.putExtra("apk_name", newApkName);
        intent.putExtra(UpdateService.KEY_DOWNLOAD_URL, updateUrl);
        intent.putExtra(UpdateService.KEY_APK_SIZE, result.getApkSize());
        intent.putExtra(UpdateService.KEY_APK_MD5, result.getMd5());
        activity.startService(intent);
    }

    /**
     * Throws any Throwable unchanged, checked ones included. It never returns; the
     * RuntimeException type exists only so the constructor can write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
