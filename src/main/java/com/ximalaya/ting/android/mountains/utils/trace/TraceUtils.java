/*
 * Thin wrappers that build an XMTraceApi.Trace event, fill it and submit it with createTrace. Page
 * view and exit events can be driven by a class's PageTrace annotation, while click and custom
 * events take their ids directly. Every id arrives as a string and is parsed to int. Each method
 * catches its own exceptions and only prints them, so a bad id or a tracing error drops the event
 * without reaching the caller.
 */
package com.ximalaya.ting.android.mountains.utils.trace;

import com.ximalaya.ting.android.xmtrace.XMTraceApi;

import java.util.HashMap;
import java.util.Map;

public class TraceUtils {

    /**
     * Does nothing for classes without PageTrace; the view event is sent with no extra key-values.
     */
    @SuppressWarnings("rawtypes")
    public static void tracePageView(Class clazz){
        try {
            if(clazz.isAnnotationPresent(PageTrace.class)){
                PageTrace annotation = (PageTrace) clazz.getAnnotation(PageTrace.class);
                pageInit(annotation.initId(), annotation.page(),null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as tracePageView, but uses the annotation's exitId.
     */
    @SuppressWarnings("rawtypes")
    public static void tracePageExit(Class clazz){
        try {
            if(clazz.isAnnotationPresent(PageTrace.class)){
                PageTrace annotation = (PageTrace) clazz.getAnnotation(PageTrace.class);
                pageExit(annotation.exitId(), annotation.page(),null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("rawtypes")
    public static void pageInit(String initId, String pageId, Map keyValues) {
        try {
            XMTraceApi.Trace trace = new XMTraceApi.Trace();
            // A non-numeric id such as "abc" makes parseInt throw, and the catch drops the event.
            trace.pageView(Integer.parseInt(initId), pageId, keyValues);
            trace.createTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("rawtypes")
    public static void pageExit(String exitId, String pageId,Map keyValues) {
        try {
            XMTraceApi.Trace trace = new XMTraceApi.Trace();
            trace.pageExit2(Integer.parseInt(exitId), keyValues);
            trace.createTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts both strings under their own keys as given, with no "button" default.
     */
    public static void click(String metaId, String pageId, String currItem, String currItemId) {
        Map<String, String> map = new HashMap<>();
        map.put("currItem", currItem);
        map.put("currItemId", currItemId);
        click(metaId, pageId, map);
    }

    /**
     * 统一用行为标签
     * @param currItem 行为
     */
    public static void click(String metaId, String pageId, String currItem) {
        // Here the single item string becomes currItemId, and currItem is always "button".
        Map<String, String> map = new HashMap<>();
        map.put("currItem", "button");
        map.put("currItemId", currItem);
        click(metaId, pageId, map);
    }

    public static void click(String metaId, String pageId, String currItem, Map<String, String> keyValues) {
        Map<String, String> map = new HashMap<>();
        map.put("currItem", "button");
        map.put("currItemId", currItem);
        // Copied after the defaults, so caller keys override currItem and currItemId; keyValues
        // must not be null, since putAll runs outside any try.
        map.putAll(keyValues);
        click(metaId, pageId, map);
    }

    /**
     * 通用点击事件
     */
    @SuppressWarnings("rawtypes")
    public static void click(String metaId, String pageId, Map keyValues) {
        // Every click overload ends here, so this is the one place their ids are parsed and their
        // events sent.
        try {
            XMTraceApi.Trace trace = new XMTraceApi.Trace();
            trace.click(Integer.parseInt(metaId), pageId, keyValues);
            trace.createTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 自定义事件
     * @param metaId 无固定要求，事件在元数据中对应的id
     * @param serviceId 无固定要求，推荐使用当前加载页面(或fragment)的class name来设置参数
     */
    @SuppressWarnings("rawtypes")
    public static void customEvent(String metaId, String serviceId, Map keyValues) {
        try {
            new XMTraceApi.Trace().setMetaId(Integer.parseInt(metaId)).setServiceId(serviceId).put(keyValues).createTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 点击事件，
     * @param metaId 点击事件在元数据中对应的id
     * @param srcPageModule 当前点击所在页面的module，如果没有模块则使用发现(或找全等字眼来代替)
     */
    @SuppressWarnings("rawtypes")
    public static void clickButton(String metaId, String srcPageModule, Map keyValues) {
        try {
            XMTraceApi.Trace trace = new XMTraceApi.Trace();
            trace.srcModule(srcPageModule);
            trace.clickButton(Integer.parseInt(metaId), keyValues);
            trace.createTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
