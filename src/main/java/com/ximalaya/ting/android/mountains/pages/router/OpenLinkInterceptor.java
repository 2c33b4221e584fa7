package com.ximalaya.ting.android.mountains.pages.router;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ximalaya.android.router.RouteInterceptor;

/**
 * Turns the screens' qting://open?msg_type=N links into the route they name: 13 a web page (url),
 * 3 and 4 a React Native bundle (bundle, routeName), 14 the route host given as bundle.
 */
public class OpenLinkInterceptor implements RouteInterceptor {

    @Override
    public Intent beforeRoute(Context context, Intent intent) {
        Uri uri = intent.getData();
        if (uri == null || uri.isOpaque() || !"qting".equals(uri.getScheme()) || !"open".equals(uri.getHost())) {
            return intent;
        }
        String type = uri.getQueryParameter("msg_type");
        Uri.Builder target = new Uri.Builder().scheme("qting");
        if ("13".equals(type)) {
            // The url is the link's last parameter and may itself hold '&' unencoded.
            String query = "&" + uri.getEncodedQuery();
            int start = query.indexOf("&url=");
            if (start < 0) {
                return intent;
            }
            String url = Uri.decode(query.substring(start + 5));
            target.authority("web").appendQueryParameter("url", url);
        } else if ("3".equals(type) || "4".equals(type) || "14".equals(type)) {
            boolean rn = !"14".equals(type);
            target.authority(rn ? "rn" : uri.getQueryParameter("bundle"));
            for (String name : uri.getQueryParameterNames()) {
                if (!"msg_type".equals(name) && (rn || !"bundle".equals(name))) {
                    target.appendQueryParameter(name, uri.getQueryParameter(name));
                }
            }
        } else {
            return intent;
        }
        Intent routed = new Intent(intent);
        routed.setData(target.build());
        return routed;
    }

    @Override
    public Intent afterRoute(Context context, Intent intent) {
        return intent;
    }
}
