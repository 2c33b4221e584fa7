/*
 * Extracts the "<env code>&_token" part of the main app cookie held in a Bundle. With no cookie it
 * builds "key=" plus sso_code_by_h5. Otherwise it returns the first ';'-separated segment that
 * contains the key, or the whole cookie when no segment does.
 */
package com.ximalaya.ting.android.mountains.utils;

import android.os.Bundle;
import android.text.TextUtils;

import com.ximalaya.ting.android.mountains.common.Environment;

public class QFUtils {
    public static String getQFTokenByXmly(Bundle bundle){
        String tokenKey = Environment.getEnvCode() + "&_token";
        String tokenValue = "";
        String main_app_cookie_str = bundle.getString("main_app_cookie", "");
        if (TextUtils.isEmpty(main_app_cookie_str)) {
            tokenValue = bundle.getString("sso_code_by_h5", "");
            return tokenKey + "=" + tokenValue;
        } else {
            if (main_app_cookie_str.contains(tokenKey)) {
                String[] values = main_app_cookie_str.split(";");
                if(values.length > 0) {
                    for (int i = 0; i < values.length; i++) {
                        String c = values[i];
                        // Segments keep any space after the ';', so "a=1; K=2" returns " K=2" when
                        // K is the token key.
                        if(c.contains(tokenKey)){
                            return c;
                        }
                    }
                }
            }
        }
        return main_app_cookie_str;
    }
}
