package com.ximalaya.android.router;

import android.content.Context;
import android.content.Intent;

/**
 * 路由跳转拦截器
 */
public interface RouteInterceptor {
    /**
     * 解析路由之前
     *
     * @return 可以对跳转的Intent做一些改造，具体改造需要根据项目定义action来分析处理。
     * 如果返回null表示该组件被拦截，不会被启动。
     */
    Intent beforeRoute(Context context, Intent intent);

    /**
     * 解析路由之后
     *
     * @return 可以对跳转的Intent做一些改造，具体改造需要根据项目定义action来分析处理。
     * 如果返回null表示该组件被拦截，不会被启动。
     */
    Intent afterRoute(Context context, Intent intent);
}
