/*
 * Registers the page actions a hybrid page can call. Each action subclasses PageAction, which
 * sends run's response back right away. start opens a URL through the container. back pops either
 * one page or back to a named page. close closes this page. setKey records this container in
 * PageStackManager under a name so that a later keyed back can find it.
 */
package com.ximalaya.ting.android.hybridview.provider.page;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.ximalaya.ting.android.hybridview.IhybridContainer;
import com.ximalaya.ting.android.hybridview.NativeResponse;
import com.ximalaya.ting.android.hybridview.component.Component;
import com.ximalaya.ting.android.hybridview.provider.ActionProvider;
import com.ximalaya.ting.android.hybridview.provider.BaseAction;

import org.json.JSONObject;

/**
 * YA page actions: start (open url), back, close, setKey (name this page for backWithPageKey).
 */
public class PageProvider extends ActionProvider {

    public PageProvider() {
        addAction("start", new PageAction() {
            @Override
            NativeResponse run(IhybridContainer container, JSONObject args) {
                // optString returns "" for a missing url, so isEmpty covers both absent and blank.
                String url = args == null ? null : args.optString("url");
                if (TextUtils.isEmpty(url)) {
                    return NativeResponse.fail(-1, "url is required");
                }
                // The result comes from the container's own startPage, so its failures pass
                // straight to the page.
                return container.startPage(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        });
        addAction("back", new PageAction() {
            @Override
            NativeResponse run(IhybridContainer container, JSONObject args) {
                String key = args == null ? null : args.optString("key");
                // Without a key this is an ordinary back; with one, the container resolves the
                // named page.
                if (TextUtils.isEmpty(key)) {
                    container.back(false);
                } else {
                    container.backWithPageKey(false, key);
                }
                return NativeResponse.success();
            }
        });
        addAction("close", new PageAction() {
            @Override
            NativeResponse run(IhybridContainer container, JSONObject args) {
                container.close();
                return NativeResponse.success();
            }
        });
        addAction("setKey", new PageAction() {
            @Override
            NativeResponse run(IhybridContainer container, JSONObject args) {
                String key = args == null ? null : args.optString("key");
                if (TextUtils.isEmpty(key)) {
                    return NativeResponse.fail(-1, "key is required");
                }
                // push does not drop an earlier entry with the same key; lookups use the most
                // recent one.
                PageStackManager.push(key, container);
                return NativeResponse.success();
            }
        });
    }

    /**
     * Template for the page actions: run answers synchronously and its response goes straight to
     * the callback.
     */
    abstract static class PageAction extends BaseAction {
        abstract NativeResponse run(IhybridContainer container, JSONObject args);

        @Override
        protected boolean needStatRunloop() {
            return false;
        }

        @Override
        public void doAction(IhybridContainer container, JSONObject args, AsyncCallback callback, Component comp, String compPage) {
            super.doAction(container, args, callback, comp, compPage);
            callback.callback(run(container, args));
        }
    }
}
