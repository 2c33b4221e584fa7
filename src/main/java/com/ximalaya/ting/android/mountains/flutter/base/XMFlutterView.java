/*
 * Extends the old FlutterView so a Flutter screen can talk to the native host. Dart reports page
 * pushes and pops on the "xm.router" channel, and this view keeps them as a list of page names.
 * Maps pushed by XMMessageChannelManager are sent to Dart as JSON strings on a string message
 * channel. The view registers with that manager when it is built and unregisters in destroy. The
 * host's resume and stop calls are guarded by a flag, so each reaches Flutter only when the
 * visible state actually changes.
 */
package com.ximalaya.ting.android.mountains.flutter.base;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;

import androidx.annotation.NonNull;

import com.ximalaya.ting.android.mountains.flutter.channel.IMessageChannelCallback;
import com.ximalaya.ting.android.mountains.flutter.channel.XMMessageChannelManager;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StringCodec;
import io.flutter.view.FlutterNativeView;
import io.flutter.view.FlutterView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class XMFlutterView extends FlutterView implements IMessageChannelCallback, MethodChannel.MethodCallHandler {

    private SurfaceHolder surfaceHolder;
    // 第一帧是否已经回调过了
    private boolean mIsFirstFrameCalled = false;
    // flutter页面是否已经显示，显示为true，隐藏为false
    private boolean mResumed = false;

    private BasicMessageChannel<String> messageChannel;

    /**
     * Page names in the order Dart added them. Duplicates are kept, and a "remove" deletes only
     * the first equal entry.
     */
    private List<String> mFlutterPageHistory = new ArrayList<>();

    /**
     * Created with this view as the messenger. Its handler is set in the constructor.
     */
    private MethodChannel routerChannel = new MethodChannel(this, "xm.router");


    public XMFlutterView(Context context, AttributeSet attrs, FlutterNativeView nativeView) {
        super(context, attrs, nativeView);
        routerChannel.setMethodCallHandler(this::onMethodCall);
        messageChannel = new BasicMessageChannel<>(this, "xm_flutter_message_channel", StringCodec.INSTANCE);
        // Lets the manager call callback(map) on this view. destroy removes the registration.
        XMMessageChannelManager.getInstance().addMessageCallback(this);
        // Sets the flag on the first rendered frame. Nothing in this class clears it again.
        super.addFirstFrameListener(new FirstFrameListener() {
            @Override
            public void onFirstFrame() {
                XMFlutterView.this.mIsFirstFrameCalled = true;
            }
        });
    }


    @Override
    public boolean checkInputConnectionProxy(View view) {
        try {
            return super.checkInputConnectionProxy(view);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Walks up from the runtime class until it finds FlutterView by class name, then reads its
     * private mSurfaceCallback. The holder's registration is swapped for an XMCallback wrapper, so
     * errors in surface callbacks are logged instead of thrown. If no such class or field exists,
     * the loop ends at null or the exception is caught, and nothing changes.
     */
    private void resetHolderCallback() {
        try {
            Class clazz = getClass();
            while (clazz != null) {
                if (clazz.getName().equals(FlutterView.class.getName())) {
                    break;
                }
                clazz = clazz.getSuperclass();
            }
            if (clazz != null) {
                Field field = clazz.getDeclaredField("mSurfaceCallback");
                field.setAccessible(true);
                SurfaceHolder.Callback callback = (SurfaceHolder.Callback) field.get(this);
                if (callback != null) {
                    // The original is removed before the wrapper is added, so it is not run twice
                    // for each surface event.
                    getHolder().removeCallback(callback);
                    XMCallback xmCallback = new XMCallback(callback);
                    getHolder().addCallback(xmCallback);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the same flag as isFirstFrameCalled.
     */
    public boolean ismIsFirstFrameCalled() {
        return mIsFirstFrameCalled;
    }


    @Override
    public void destroy() {
        // The superclass is torn down first, then this view is unregistered so the manager stops
        // sending it messages.
        super.destroy();
        XMMessageChannelManager.getInstance().removeMessageCallback(this);
    }

    /**
     * 处理Fragment模式情况下，如果需要修改Tab则传入Tab对应的pageIndex给flutter
     */
    public void ifInFragmentNeedChangeIndex(String pageIndex) {
        try {
            // Sends pageIndex as the only argument to Dart. Any exception is printed rather than
            // thrown.
            routerChannel.invokeMethod("changeParentIndex", pageIndex);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isFirstFrameCalled() {
        return mIsFirstFrameCalled;
    }

    public boolean isResumed() {
        return mResumed;
    }

    /**
     * 停止flutter，隐藏flutter页面
     */
    public void onHostStop() {
        // Calls onStop only when the view is resumed, so a repeated stop does nothing until the
        // next resume.
        if (mResumed) {
            super.onStop();
            FlutterDebugger.log("stop flutter view");
            mResumed = false;
        }
    }

    public void onHostResume() {
        if (!mResumed) {
            // The flag is set before onPostResume, so a nested resume call made during it is
            // ignored.
            mResumed = true;
            super.onPostResume();
            FlutterDebugger.log("resume flutter view");
        }
    }

    /**
     * Forwards each surface event to the wrapped callback and logs the throwable's message instead
     * of letting it propagate.
     */
    class XMCallback implements SurfaceHolder.Callback {

        final SurfaceHolder.Callback mCallback;

        XMCallback(SurfaceHolder.Callback callback) {
            this.mCallback = callback;
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            try {
                mCallback.surfaceCreated(holder);
            } catch (Throwable throwable) {
                FlutterDebugger.log(throwable.getMessage());
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            try {
                mCallback.surfaceChanged(holder, format, width, height);
            } catch (Throwable throwable) {
                FlutterDebugger.log(throwable.getMessage());
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            try {
                mCallback.surfaceDestroyed(holder);
            } catch (Throwable throwable) {
                FlutterDebugger.log(throwable.getMessage());
            }
        }
    }

    @Override
    public void callback(Map<String, Object> map) {
        // Converts the map to JSON text. For example, a map of "type" to "x" becomes the string
        // {"type":"x"}. It is sent without a reply handler.
        messageChannel.send(new JSONObject(map).toString());
    }


    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        String methodName = call.method;
        switch (methodName) {
            case "flutterPageRefresh":
                String action = call.argument("action");
                String pageName = call.argument("page");
                Log.d("todo", "action = " + action + " pageName = " + pageName);
                // Only "add" and "remove" change the history. Any other action still gets a
                // success reply.
                if (action.equals("add")) {
                    mFlutterPageHistory.add(pageName);
                } else if (action.equals("remove")) {
                    mFlutterPageHistory.remove(pageName);
                }
                result.success(null);
                break;
            default:
                // Any method name other than flutterPageRefresh is answered as not implemented.
                result.notImplemented();
        }
    }

    public boolean isFlutterTopPageHome() {
        // True only when exactly one page is recorded and its name contains "home". For example,
        // ["home_page"] gives true, while ["home", "detail"] gives false.
        return mFlutterPageHistory != null && mFlutterPageHistory.size() == 1 && mFlutterPageHistory.get(0).contains("home");
    }
}
