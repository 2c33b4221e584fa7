/*
 * Static entry points that turn a route name and optional parameters into an ACTION_VIEW intent,
 * whose data is a URL from RouterCore.buildUrl, and start it. registerPackage and
 * registerInterceptors push settings into the RouterCore singleton. open does not call
 * RouterCore.route itself, so it sets no component on the intent.
 */
package com.ximalaya.android.router;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ximalaya.android.router.api.RouterCore;

import java.util.List;
import java.util.Map;

public class Router {
    public static Intent createIntent(String path) {
        return Router.createIntent(path, null);
    }

    public static Intent createIntent(String path, Map<String, Object> params) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String url = RouterCore.getInstance().buildUrl(path, params);
        intent.setData(Uri.parse(url));
        return intent;
    }

    public static void open(Context context, String path) {
        open(context, path, null);
    }

    public static void open(Context context, String path, Map<String, Object> params) {
        Intent intent = createIntent(path, params);
        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        if (!Activity.class.isAssignableFrom(context.getClass())) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * 注册包名，这个是路由的启动基础，必须在使用之前注册。
     */
    public static void registerPackage(Context context) {
        // RouterCore.route uses this value as the package of every ComponentName it builds.
        RouterCore.getInstance().setPackageName(context.getPackageName());
    }

    /**
     * 注册拦截器
     */
    public static void registerInterceptors(List<RouteInterceptor> interceptors) {
        if (interceptors != null && interceptors.size() > 0) {
            RouterCore.getInstance().addInterceptors(interceptors);
        }
    }
}
