/*
 * Registers two UI actions. toast shows a short message using the container's activity context and
 * fails when text is empty. setTitle writes the title into the container's title view and fails if
 * there is none. It then tags that view so the page's own title does not replace it.
 */
package com.ximalaya.ting.android.hybridview.provider.ui;

import android.text.TextUtils;
import android.widget.Toast;

import com.ximalaya.ting.android.hybridview.IhybridContainer;
import com.ximalaya.ting.android.hybridview.NativeResponse;
import com.ximalaya.ting.android.hybridview.component.Component;
import com.ximalaya.ting.android.hybridview.provider.ActionProvider;
import com.ximalaya.ting.android.hybridview.provider.BaseAction;
import com.ximalaya.ting.android.hybridview.view.TitleViewInterface;

import org.json.JSONObject;

/**
 * YA ui: toast {text}, setTitle {title}.
 */
public class UIProvider extends ActionProvider {

    public UIProvider() {
        addAction("toast", new BaseAction() {
            @Override
            protected boolean needStatRunloop() {
                return false;
            }

            @Override
            public void doAction(IhybridContainer container, JSONObject args, AsyncCallback callback, Component comp, String compPage) {
                super.doAction(container, args, callback, comp, compPage);
                // optString gives "" for a missing field, so TextUtils.isEmpty rejects both absent
                // and empty text.
                String text = args == null ? null : args.optString("text");
                if (TextUtils.isEmpty(text)) {
                    callback.callback(NativeResponse.fail(-1, "text is required"));
                    return;
                }
                // An activity context from the container is needed for the toast; the success
                // answer follows right after show.
                Toast.makeText(container.getActivityContext(), text, Toast.LENGTH_SHORT).show();
                callback.callback(NativeResponse.success());
            }
        });
        addAction("setTitle", new BaseAction() {
            @Override
            protected boolean needStatRunloop() {
                return false;
            }

            @Override
            public void doAction(IhybridContainer container, JSONObject args, AsyncCallback callback, Component comp, String compPage) {
                super.doAction(container, args, callback, comp, compPage);
                // Containers without a title view answer a failure rather than throwing.
                TitleViewInterface titleView = container.getTitleView();
                if (titleView == null) {
                    callback.callback(NativeResponse.fail(-1, "no title view"));
                    return;
                }
                // A missing title clears the title to "" rather than failing.
                titleView.setTitle(args == null ? "" : args.optString("title"));
                // a set title is kept over the page's <title> (see onPageFinished)
                titleView.titleView().setTag(Boolean.TRUE);
                callback.callback(NativeResponse.success());
            }
        });
    }
}
