package com.ximalaya.ting.android.data.http;

/**
 * Only PERSISTENT and CRITICAL go to the c0 table in HttpCacheService; every other type uses c1.
 */
public enum CacheType {
    //请求始终发送到服务器端, 只对返回数据进行缓存
    DISABLED,
    //正常的用法: 先从本地查找缓存数据, 如果没有, 则请求后端, 并在结果返回之后缓存数据
    NORMAL,
    //防止重复请求到服务器, 同一数据同一间隔内从服务器端返回的数据将进行缓存
    RIVAL,
    //持久缓存, 下次启动可以继续使用
    PERSISTENT,
    //优先以缓存为正确结果, 同时发送请求更新缓存
    CRITICAL,
    PREDICT
}
