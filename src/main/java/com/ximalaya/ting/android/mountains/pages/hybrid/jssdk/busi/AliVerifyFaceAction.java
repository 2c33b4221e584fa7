/*
 * Runs a face verification through RPSDK with a token from the page and reports the outcome as a
 * ret code. A missing token or a synchronous exception produces a fail response at once. Otherwise
 * the answer comes later from the SDK listener, which always sends a success response carrying the
 * code.
 */
package com.ximalaya.ting.android.mountains.pages.hybrid.jssdk.busi;

import android.text.TextUtils;

import com.alibaba.security.rp.RPSDK;
import com.ximalaya.ting.android.hybridview.IhybridContainer;
import com.ximalaya.ting.android.hybridview.NativeResponse;
import com.ximalaya.ting.android.hybridview.component.Component;
import com.ximalaya.ting.android.hybridview.provider.BaseAction;
import com.ximalaya.ting.android.hybridview.provider.BaseJsSdkAction;

import org.json.JSONObject;

public class AliVerifyFaceAction extends BaseAction {

    private static final String TAG = "AliVerifyFaceAction";
    private boolean isSdkInit = false;

    @Override
    public void doAction(final IhybridContainer container, JSONObject data, final BaseJsSdkAction.AsyncCallback callback, Component comp, String tag) {
        super.doAction(container, data, callback, comp, tag);
        // optString returns an empty string when the key is absent, so the isEmpty check covers
        // both a missing token and an empty one.
        String token = data.optString("accessToken");
        if (TextUtils.isEmpty(token)) {
            callback.callback(NativeResponse.fail(-1, "accessToken is empty"));
            return;
        }
        try {
            // The SDK needs the container's activity context. The callback fires from
            // onAuditResult, not when start returns.
            RPSDK.start(token, container.getActivityContext(), new RPSDK.RPCompletedListener() {
                @Override
                public void onAuditResult(RPSDK.AUDIT auditResult, String s) {
                    try {
                        JSONObject result = new JSONObject();
                        // Pass maps to ret 0, fail to -2 and not-audited to -1. Any other AUDIT
                        // value leaves ret out, so the page gets an empty success object.
                        if (auditResult == RPSDK.AUDIT.AUDIT_PASS) {
                            result.put("ret", 0);
                        } else if (auditResult == RPSDK.AUDIT.AUDIT_FAIL) {
                            result.put("ret", -2);
                        } else if (auditResult == RPSDK.AUDIT.AUDIT_NOT) {
                            result.put("ret", -1);
                        }
                        // A failed audit still comes back as a success response, so the page must
                        // read ret to learn the outcome.
                        callback.callback(NativeResponse.success(result));
                    } catch (Exception e) {
                        callback.callback(NativeResponse.fail(-1, "unknown error"));
                    }
                }
            });
        } catch (Exception e) {
            // Only exceptions thrown while start runs land here; errors inside the listener are
            // handled by its own catch.
            e.printStackTrace();
            callback.callback(NativeResponse.fail(-1, "unknown error"));
        }

    }

    @Override
    public boolean needStatRunloop() {
        return false;
    }
}
