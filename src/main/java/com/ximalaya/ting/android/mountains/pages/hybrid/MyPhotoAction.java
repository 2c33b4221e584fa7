/*
 * Shows a picture/video/camera menu for a web page's file input and keeps the pending
 * ValueCallback that will receive the result. showSelectDialog records the type and shows a
 * MenuDialog with this object as its item listener. A tap enters onItemClick, which hands a
 * closure to ViewClickAspectJ; running that closure reaches onItemClick_aroundBody0, where WebUtil
 * starts the chosen picker. The picked Uri later arrives through uploadMsg, and cancelling the
 * dialog answers the callback with null. Showing the dialog and clicking an item are both reported
 * to PluginAgent for tracing.
 */
package com.ximalaya.ting.android.mountains.pages.hybrid;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.AdapterView;

import com.ximalaya.commonaspectj.ViewClickAspectJ;
import com.ximalaya.ting.android.mountains.pages.dialog.xmlyDialog.MenuDialog;
import com.ximalaya.ting.android.mountains.utils.WebUtil;
import com.ximalaya.ting.android.mountains.widgets.CustomToast;
import com.ximalaya.ting.android.xmtrace.PluginAgent;

import java.util.ArrayList;
import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

class MyPhotoAction implements AdapterView.OnItemClickListener, IWebFragment.IPhotoInternalAction {
    /**
     * Join-point descriptions are built once in the static initializer and reused for every show
     * and click trace.
     */
    private static JoinPoint.StaticPart ajc$tjp_0 = null;
    private static JoinPoint.StaticPart ajc$tjp_1 = null;
    private HybridFragment mFragment;
    private MenuDialog mSelectImgDialog;
    /**
     * The type given to showSelectDialog, kept so the later click can pass it to the picture and
     * camera pickers.
     */
    private int selectDialogType;
    /**
     * Raw callback type, because uploadMsg must pass a Uri[] on Lollipop and later but a single
     * Uri before that.
     */
    private ValueCallback mUploadMessage;
    /**
     * A compressed image Uri; WebPhotoActionImpl sets it only when compression reports the file
     * can be deleted, and sets null otherwise.
     */
    private Uri tempImgUri;

    static {
        ajc$preClinit();
    }

    // join points used for tracing the dialog show and the item click
    private static void ajc$preClinit() {
        Factory factory = new Factory("MyPhotoAction.java", MyPhotoAction.class);
        ajc$tjp_0 = factory.makeSJP("method-call",
                factory.makeMethodSig("1", "show", "com.ximalaya.ting.android.mountains.pages.dialog.xmlyDialog.MenuDialog", "", "", "",
                        "void"), 114);
        ajc$tjp_1 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "onItemClick", "com.ximalaya.ting.android.mountains.pages.hybrid.MyPhotoAction",
                        "android.widget.AdapterView:android.view.View:int:long", "parent:view:position:id", "", "void"), 119);
    }

    MyPhotoAction(HybridFragment fragment) {
        this.mFragment = fragment;
    }

    @Override
    public ValueCallback getUploadMessage() {
        return mUploadMessage;
    }

    @Override
    public void setUploadMessage(ValueCallback uploadMessage) {
        this.mUploadMessage = uploadMessage;
    }

    boolean isHasTempImgUri() {
        return null != tempImgUri;
    }

    Uri getTempImgUri() {
        return tempImgUri;
    }

    @Override
    public void setTempImgUri(Uri tempImgUri) {
        this.tempImgUri = tempImgUri;
    }

    @Override
    public void uploadMsg(Uri uri) {
        // Each path answers the callback at most once and then clears it, so a second call with
        // nothing pending does nothing. For example, on API 21 a picked photo arrives as a
        // one-element array, while a null uri hands null to the page, which ends its pending
        // choice.
        if (null != uri) {
            if (null != mUploadMessage) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mUploadMessage.onReceiveValue(new Uri[]{uri});
                } else {
                    mUploadMessage.onReceiveValue(uri);
                }
            }
        } else {
            if (null != mUploadMessage) {
                mUploadMessage.onReceiveValue(null);
            }
        }
        mUploadMessage = null;
    }

    @Override
    public boolean isAdded() {
        return mFragment.isAdded();
    }

    @Override
    public Activity getActivity() {
        return mFragment.getActivity();
    }

    @Override
    public void showSelectDialog(int type) {
        // Without an activity the dialog cannot be built, so the callback stays pending.
        if (getActivity() == null) {
            return;
        }
        selectDialogType = type;
        // The menu order matters: positions 0, 1 and 2 (album picture, album video, camera) are
        // matched by the switch in onItemClick_aroundBody0.
        List<String> lists = new ArrayList<>();
        lists.add("从相册中选择图片");
        lists.add("从相册中选择视频");
        lists.add("拍照");
        // An existing dialog is reused, but onItemClick_aroundBody0 drops it after any pick, so a
        // new one is built after each choice.
        if (mSelectImgDialog == null) {
            mSelectImgDialog = new MenuDialog(mFragment.getActivity(), lists);
        } else {
            mSelectImgDialog.setSelections(lists);
        }
        mSelectImgDialog.setOnItemClickListener(this);
        mSelectImgDialog.setCanceledOnTouchOutside(true);
        // A cancel from the back key or an outside touch must still answer the page; otherwise its
        // file input keeps waiting for the callback.
        mSelectImgDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (null != mUploadMessage) {
                    mUploadMessage.onReceiveValue(null);
                    mUploadMessage = null;
                }
            }
        });
        MenuDialog menuDialog = mSelectImgDialog;
        JoinPoint joinPoint = Factory.makeJP(ajc$tjp_0, this, menuDialog);

        // The trace hook sits in finally so it fires even if show throws.
        try {
            menuDialog.show();
        } finally {
            PluginAgent.aspectOf().afterDialogShow(joinPoint);
        }

    }

    /**
     * The real click body, reached only through the closure. It reports the click to PluginAgent,
     * starts the picker for the tapped row, then dismisses and drops the dialog.
     */
    static final void onItemClick_aroundBody0(MyPhotoAction action, AdapterView parent, View view, int position, long id,
            JoinPoint joinPoint) {
        PluginAgent.aspectOf().onItemLick(joinPoint);
        switch (position) {
            case 0:
                WebUtil.chosePic(action.mFragment, action.selectDialogType);
                break;
            case 1:
                WebUtil.choseVideo(action.mFragment);
                break;
            case 2:
                // The camera needs mounted external storage. Otherwise a toast is shown and
                // mUploadMessage is answered with null.
                String state = Environment.getExternalStorageState();
                if (state.equals(Environment.MEDIA_MOUNTED)) {
                    WebUtil.openCamera(action.mFragment, action.selectDialogType);
                } else {
                    CustomToast.showErrorToast("没有sd卡", 0);
                    action.uploadMsg(null);
                }
                break;
        }
        if (action.mSelectImgDialog != null) {
            action.mSelectImgDialog.dismiss();
            action.mSelectImgDialog = null;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Builds the join point and an argument array for the closure and hands them to
        // ViewClickAspectJ; the body runs only if the aspect proceeds with that closure.
        try {
            JoinPoint joinPoint = Factory.makeJP(ajc$tjp_1, this, this,
                    new Object[]{parent, view, Conversions.intObject(position), Conversions.longObject(id)});
            ViewClickAspectJ aspect = ViewClickAspectJ.getInstance();
            Object[] args = {this, parent, view, Conversions.intObject(position), Conversions.longObject(id), joinPoint};
            aspect.aroundOnItemClick(new MyPhotoAction$AjcClosure1(args).linkClosureAndJoinPoint(69648));
        } catch (Throwable undeclared$) {
            // Any throwable, checked or not, is rethrown unchanged, because rethrow$ uses an
            // unchecked generic cast instead of wrapping it.
            throw rethrow$(undeclared$);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
