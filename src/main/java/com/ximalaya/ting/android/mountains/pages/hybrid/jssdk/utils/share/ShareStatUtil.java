/*
 * Tells the page inside a WebView that a share succeeded by running a script that dispatches a DOM
 * event named xm.share.success. The event's data holds the share source and channel. The script is
 * an object literal wrapped between a fixed prefix and suffix.
 */
package com.ximalaya.ting.android.mountains.pages.hybrid.jssdk.utils.share;

import android.webkit.WebView;

import com.ximalaya.ting.android.hybridview.utils.WebUtils;

public class ShareStatUtil {

    /**
     * The prefix ends with an open brace so the object literal follows directly, and the try/catch
     * keeps script errors out of the page.
     */
    public static final String LOAD_SHARE_STAT_JS = "(function(data) {"
            + "try {"
            + "var event = document.createEvent(\"Event\");"
            + "event.initEvent(\"xm.share.success\");"
            + "event.data = data;"
            + "document.dispatchEvent(event);"
            + "} catch (e) {}"
            + "})({";
    public static final String LOAD_SHARE_STAT_JS_END = "});";

    public static void statShareSuccessInfo(WebView view, String source, String channel) {
        // Example: source a"b and channel wx produce ({source:"a\"b",channel:"wx"}).
        String statJs = LOAD_SHARE_STAT_JS +
                "source:\"" + escapeJsString(source) + "\"" +
                ",channel:\"" + escapeJsString(channel) + "\""
                + LOAD_SHARE_STAT_JS_END;
        WebUtils.loadJavasctiptCode(view, "javascript:" + statJs);
    }

    // Escapes a value for use inside a double-quoted JavaScript string literal
    private static String escapeJsString(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are replaced first, because escaping them later would double the backslashes
        // just added before quotes and newlines. U+2028 and U+2029 are escaped because older
        // JavaScript engines treat them as line ends inside string literals.
        return value.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029");
    }
}
