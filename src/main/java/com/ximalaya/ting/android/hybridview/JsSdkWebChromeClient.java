package com.ximalaya.ting.android.hybridview;

import android.os.Build;
import android.util.Log;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.ximalaya.ting.android.hybridview.exceptions.ActionNotExistException;

import java.util.HashMap;

import org.json.JSONObject;

public class JsSdkWebChromeClient extends WebChromeClient {
    private static final String TAG = "JsSdkWebChromeClient";
    private IJsSdkContainer mIJsSdkContainer;

    public JsSdkWebChromeClient(IJsSdkContainer IJsSdkContainer) {
        mIJsSdkContainer = IJsSdkContainer;
    }

    public boolean onJsPrompt(WebView paramWebView, String paramString1, final String paramString2, String paramString3, JsPromptResult paramJsPromptResult) {

        if(paramString1 != null && paramWebView != null && !paramString1.equals(paramWebView.getUrl())){
            Log.e(TAG,"当前链接和打开链接不相同!");
        }
        if(JsSdkCoreManager.getInstance() != null){
            JsSdkCoreManager.getInstance().initProviderOrActions();
        }
        NativeResponse nResponse = null;
        if (paramString1 != null && paramWebView != null &&
                paramString1.startsWith("file") &&paramWebView.getUrl() != null && paramWebView.getUrl().startsWith("file") &&
                !paramString1.equals(paramWebView.getUrl()) && paramString1.length() > 8 && paramWebView.getUrl().length() > 8){
            paramJsPromptResult.confirm(NativeResponse.fail().toString());
            return true;
        }
        if (!checkLifecycle(mIJsSdkContainer.getAttachFragment())) {
            paramJsPromptResult.confirm(NativeResponse.fail().toString());
            return true;
        }
        JSONObject args = null;
        try {
            if (paramString3 != null && !paramString3.equals("") && !paramString3.equals("{}") && !paramString3.equals("undefined")) {
                try {
                    args = new JSONObject(paramString3);
                } catch (Exception e) {
                    Log.w(TAG, "read args fail, defaultValue: " + paramString3, e);
                }
            }
            nResponse = JsSdkBridge.instance().callNative(mIJsSdkContainer, paramString2, args, paramString1);
        } catch (ActionNotExistException e) {
            nResponse = NativeResponse.fail(2L, e.getMessage());
            HashMap<String, Object> map = new HashMap<>();
            map.put("note", e.getMessage());
            map.put("function", e.getAction());
        } catch (Exception e) {
            e.printStackTrace();
            nResponse = NativeResponse.fail();
        }
        // the prompt answers after the dispatch, so a synchronous result or an error reaches the page
        paramJsPromptResult.confirm((nResponse != null ? nResponse : NativeResponse.fail()).toString());
        return true;
    }

    private boolean checkLifecycle(Fragment fragment){
        if (fragment == null || fragment.isRemoving() || fragment.getActivity() == null || fragment.getActivity().isFinishing() || fragment.getActivity().isRestricted()) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= 17) {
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
