/*
 * Joins configure-center group names into one comma-separated string parameter.
 */
package com.ximalaya.ting.android.configurecenter;

import java.util.List;

class ConfigureUtil {
    /** The group names joined by commas; "" for none. */
    static String generateGroupParams(List<String> groupNames) {
        StringBuilder sb = new StringBuilder();
        if (groupNames != null) {
            for (String name : groupNames) {
                // Null and empty names are skipped and a comma goes only between kept names, so
                // ["a", "", null, "b"] gives "a,b" and a null list gives "".
                if (name == null || name.isEmpty()) continue;
                if (sb.length() > 0) sb.append(',');
                sb.append(name);
            }
        }
        return sb.toString();
    }
}
