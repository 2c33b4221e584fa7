/*
 * Receives JavaScript bridge calls through the WebView's prompt dialog. The page calls prompt with
 * a message and a JSON argument string; the client makes sure providers are registered, dispatches
 * through JsSdkBridge and confirms the prompt with the response's string, which prompt returns to
 * the page. Rejected or failed calls are answered with a fail response, and each handled path
 * returns true so no dialog appears.
 */
package com.ximalaya.ting.android.hybridview;

import android.os.Build;
import android.util.Log;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.ximalaya.ting.android.hybridview.constant.JsSdkErrorCode;
import com.ximalaya.ting.android.hybridview.exceptions.ActionNotExistException;

import java.util.HashMap;

import org.json.JSONObject;

public class JsSdkWebChromeClient extends WebChromeClient {
    private static final String TAG = "JsSdkWebChromeClient";
    private IJsSdkContainer mIJsSdkContainer;

    public JsSdkWebChromeClient(IJsSdkContainer jsSdkContainer) {
        mIJsSdkContainer = jsSdkContainer;
    }

    public boolean onJsPrompt(WebView view, String url, final String message, String defaultValue, JsPromptResult result) {

        // A URL mismatch is only logged here; the check below decides whether to reject.
        if(url != null && view != null && !url.equals(view.getUrl())){
            Log.e(TAG,"当前链接和打开链接不相同!");
        }
        if(JsSdkCoreManager.getInstance() != null){
            JsSdkCoreManager.getInstance().initProviderOrActions();
        }
        NativeResponse nResponse = null;
        if (url != null && view != null &&
                url.startsWith("file") &&view.getUrl() != null && view.getUrl().startsWith("file") &&
                !url.equals(view.getUrl()) && url.length() > 8 && view.getUrl().length() > 8){
            result.confirm(NativeResponse.fail().toString());
            return true;
        }
        // The container's fragment must be attached and not removing, with a live, unrestricted
        // activity.
        if (!checkLifecycle(mIJsSdkContainer.getAttachFragment())) {
            result.confirm(NativeResponse.fail().toString());
            return true;
        }
        JSONObject args = null;
        try {
            // Empty, "{}" and "undefined" leave args null, and so does unparseable JSON after a
            // warning; a "callNative" message with null args then fails inside the bridge and is
            // answered with fail.
            if (defaultValue != null && !defaultValue.equals("") && !defaultValue.equals("{}") && !defaultValue.equals("undefined")) {
                try {
                    args = new JSONObject(defaultValue);
                } catch (Exception e) {
                    Log.w(TAG, "read args fail, defaultValue: " + defaultValue, e);
                }
            }
            nResponse = JsSdkBridge.instance().callNative(mIJsSdkContainer, message, args, url);
        } catch (ActionNotExistException e) {
            // An unknown service or action is reported to the page with the
            // COMMON_ERR_ACTION_NOTEXIST code and the exception message.
            nResponse = NativeResponse.fail(JsSdkErrorCode.COMMON_ERR_ACTION_NOTEXIST, e.getMessage());
            HashMap<String, Object> map = new HashMap<>();
            map.put("note", e.getMessage());
            map.put("function", e.getAction());
        } catch (Exception e) {
            e.printStackTrace();
            // Any other error, including JSON errors in the message, becomes a plain fail
            // response.
            nResponse = NativeResponse.fail();
        }
        // the prompt answers after the dispatch, so a synchronous result or an error reaches the page
        result.confirm((nResponse != null ? nResponse : NativeResponse.fail()).toString());
        return true;
    }

    private boolean checkLifecycle(Fragment fragment){
        if (fragment == null || fragment.isRemoving() || fragment.getActivity() == null || fragment.getActivity().isFinishing() || fragment.getActivity().isRestricted()) {
            return false;
        }
        // Activity.isDestroyed exists only from API 17 (JELLY_BEAN_MR1); older devices rely on the
        // checks above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try{
                if(fragment.getActivity().isDestroyed()){
                    return false;
                }
            }catch (Throwable e){
                e.printStackTrace();
            }
        }
        return true;
    }
}
