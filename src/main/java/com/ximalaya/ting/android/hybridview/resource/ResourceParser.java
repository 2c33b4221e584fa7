/*
 * Serves a WebView request from local files when its URL matches a component resource rule taken
 * from CompManager. The query string is cut off, the first rule whose key prefixes the path and
 * whose mapped file exists wins, and that file is streamed with a MIME type guessed from its
 * extension. Any other outcome returns null.
 */
package com.ximalaya.ting.android.hybridview.resource;

import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.ximalaya.ting.android.hybridview.compmanager.CompManager;
import com.ximalaya.ting.android.hybridview.component.Component;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Map;

/**
 * Answers a web request from an installed component's files when its URL starts with the
 * component's match rule; null lets the WebView load it from the network.
 */
public class ResourceParser {

    public static WebResourceResponse getWebResourceResponse(Component comp, WebResourceRequest request) {
        return getWebResourceResponse(comp, request.getUrl().toString());
    }

    public static WebResourceResponse getWebResourceResponse(Component comp, String url) {
        // Both http and https pass this test; other schemes, and a null URL, return null.
        if (url == null || !url.startsWith("http")) {
            return null;
        }
        String path = url;
        // Cutting at '?' keeps the query out of the file name, so "a.js?v=3" maps to "a.js".
        int end = path.indexOf('?');
        if (end >= 0) {
            path = path.substring(0, end);
        }
        for (Map.Entry<String, String> rule : CompManager.getInstance().getMatchCompResource().entrySet()) {
            if (rule.getKey() == null || rule.getValue() == null || !path.startsWith(rule.getKey())) {
                continue;
            }
            // The part of the path after the rule key is joined onto the rule's directory: with
            // key K, the path K + "js/a.js" maps to value/js/a.js.
            File file = new File(rule.getValue(), path.substring(rule.getKey().length()));
            // A missing file or a directory does not end the search; the next rule is tried.
            if (!file.isFile()) {
                continue;
            }
            // For an unknown or missing extension the lookup gives null, and the response is
            // declared as text/html.
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path));
            try {
                return new WebResourceResponse(mime == null ? "text/html" : mime, "UTF-8", new FileInputStream(file));
            } catch (FileNotFoundException e) {
                // This covers a file that disappears between the isFile check and the open.
                return null;
            }
        }
        return null;
    }
}
