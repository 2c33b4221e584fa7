package com.ximalaya.android.router.api;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.ximalaya.android.router.RouteInterceptor;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RouterCore {
    private String packageName = null;
    private RouteConfig2 config;
    private ArrayList<RouteInterceptor> interceptors;

    public static RouterCore getInstance() {
        return SingletonHolder.instance;
    }

    private static class SingletonHolder {
        private static final RouterCore instance = new RouterCore();
    }

    private RouterCore() {
        config = new RouteConfig2();
    }

    public String buildUrl(String routeName, Map<String, Object> params) {
        StringBuilder sb = new StringBuilder(this.config.getScheme());
        sb.append("://").append(routeName);
        //组件参数拼接到url
        if (params != null && params.size() > 0) {
            sb.append("?");
            Set<Map.Entry<String, Object>> set = params.entrySet();
            for (Iterator it = set.iterator(); it.hasNext(); ) {
                Map.Entry<String, Object> o = (Map.Entry<String, Object>) it.next();
                String key = o.getKey();
                Object valueObject = o.getValue();
                // Entries with an empty key or a null value are dropped. Keys are appended
                // unencoded, while values go through the one-argument URLEncoder.encode, which
                // uses the platform default charset.
                if (TextUtils.isEmpty(key) || valueObject == null) {
                    continue;
                }
                sb.append(key).append("=").append(URLEncoder.encode(valueObject.toString())).append("&");
            }
        }

        return sb.toString();
    }

    public Intent route(Context context, Intent intent) {
        intent = applyBeforeInterceptors(context, intent);
        // An intent that already names a component is returned untouched, and the
        // after-interceptors are not run for it.
        if (intent == null || intent.getComponent() != null) {//有组件则，不做处理
            return intent;
        }
        Uri uri = intent.getData();
        // Opaque URIs, such as mailto:x, and URIs with another scheme also return early without
        // running the after-interceptors.
        if (uri == null || uri.isOpaque() || !this.config.getScheme().equals(uri.getScheme())) {//协议不对不做处理
            return intent;
        }
        String routeName = uri.getHost();
        String activityName = config.findActivity(routeName);
        // For an unknown name the component stays unset, yet parameters are still copied and the
        // after-interceptors still run, so an interceptor can handle a route that has no table
        // entry.
        if (!TextUtils.isEmpty(activityName)) {//支持空跳转，主要做拦截器用。
            intent.setComponent(new ComponentName(getPackageName(), activityName));
        }

        Set<String> paramNames = uri.getQueryParameterNames();
        if (paramNames != null && paramNames.size() > 0) {
            Bundle bundle = intent.getExtras();
            if (bundle == null) {
                bundle = new Bundle();
            }
            for (String name : paramNames) {
                // Existing extras are kept and same-named ones are overwritten; getQueryParameter
                // returns only the first value of a repeated name, and every value arrives as a
                // String.
                bundle.putString(name, uri.getQueryParameter(name));
            }
            intent.putExtras(bundle);
        }
        return applyAfterInterceptors(context, intent);
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void addInterceptors(List<RouteInterceptor> interceptors) {
        if (interceptors != null && interceptors.size() > 0) {
            if (this.interceptors == null) {
                this.interceptors = new ArrayList<>();
            }
            // New interceptors are inserted at the front, so a later registration runs first in
            // applyBeforeInterceptors and last in applyAfterInterceptors.
            this.interceptors.addAll(0, interceptors);
        }
    }

    private Intent applyBeforeInterceptors(Context context, Intent intent) {
        if (interceptors != null) {
            for (RouteInterceptor interceptor : interceptors) {
                intent = interceptor.beforeRoute(context, intent);
                if (intent == null) {
                    return null;
                }
            }
        }
        return intent;
    }

    private Intent applyAfterInterceptors(Context context, Intent intent) {
        if (interceptors != null) {
            // Running in reverse nests the two chains: with [A, B], the calls go A.before,
            // B.before, B.after, A.after.
            for (int i = interceptors.size() - 1; i >= 0; i--) {
                intent = interceptors.get(i).afterRoute(context, intent);
                if (intent == null) {
                    return null;
                }
            }
        }
        return intent;
    }
}
