/*
 * Keeps, for each container, which JS APIs a config has granted, plus a log of config events.
 * setVerifiedApiList stores an appKey and a comma-joined API list under a verify key. verifyTheApi
 * and verifyTheApiSkipUrl then match a "namespace.action" name against those lists, and
 * verifyTheApi always lets the "common" namespace through. clearVerifiedApiList empties a
 * container's grants on a new config or a reset, and removeApiContainer drops the container from
 * both maps. Both maps are plain HashMaps on one shared instance, keyed by the container's equals
 * and hashCode.
 */
package com.ximalaya.ting.android.hybridview.provider.common;

import android.text.TextUtils;
import android.util.Pair;

import com.ximalaya.ting.android.hybridview.IJsSdkContainer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JsApiVerifier {

    /**
     * Holder idiom: the shared instance is created when the holder class is first loaded, on the
     * first getInstance call.
     */
    private static class InnerHolder {
        private static JsApiVerifier sInstance = new JsApiVerifier();
    }

    public static JsApiVerifier getInstance() {
        return InnerHolder.sInstance;
    }

    private JsApiVerifier() {
        mOptRecordMap = new HashMap<>();
        mVerifiedMap = new HashMap<>();
    }

    /**
     * Per-container log of events such as CONFIG_SUCCESS with a millisecond timestamp; it only
     * grows until removeApiContainer.
     */
    private Map<IJsSdkContainer, List<String>> mOptRecordMap;

    /**
     * Container → verify key → (appKey, comma-separated API list); one container may hold several
     * verify keys.
     */
    private Map<IJsSdkContainer, Map<String, Pair<String, String>>> mVerifiedMap;

    public void setVerifiedApiList(IJsSdkContainer ihybridContainer, String verifyKey, String appKey, String appList) {
        // Without a verify key nothing is stored and no CONFIG_SUCCESS is logged.
        if (ihybridContainer == null || TextUtils.isEmpty(verifyKey)) {
            return;
        }

        Map<String, Pair<String, String>> verifiedMap = mVerifiedMap.get(ihybridContainer);
        // A newly made inner map must be put back into the outer map on the next lines; a later
        // config with the same verify key replaces the earlier pair.
        if (verifiedMap == null) {
            verifiedMap = new HashMap<>();
        }
        verifiedMap.put(verifyKey, Pair.create(appKey, appList));
        mVerifiedMap.put(ihybridContainer, verifiedMap);
        saveOptString(ihybridContainer, "CONFIG_SUCCESS");
    }

    private void saveOptString(IJsSdkContainer ihybridContainer, String optString) {
        List<String> list = mOptRecordMap.get(ihybridContainer);
        if (list == null) {
            list = new ArrayList<>();
            mOptRecordMap.put(ihybridContainer, list);
        }
        list.add(optString + " at " + System.currentTimeMillis());
    }

    public void clearVerifiedApiList(IJsSdkContainer ihybridContainer, boolean isAgain) {
        if (mVerifiedMap.containsKey(ihybridContainer)) {
            Map<String, Pair<String, String>> map = mVerifiedMap.get(ihybridContainer);
            if (map != null) {
                // The inner map is emptied but kept, so hasConfigInWebView still returns true for
                // this container afterwards.
                map.clear();
            }
        }
        saveOptString(ihybridContainer, (isAgain ? " CONFIG_AGAIN" : "CONFIG_RESET"));
    }

    public void removeApiContainer(IJsSdkContainer ihybridContainer) {
        if (mVerifiedMap.containsKey(ihybridContainer)) {
            Map<String, Pair<String, String>> map = mVerifiedMap.remove(ihybridContainer);
            if (map != null) {
                map.clear();
            }
        }
        mOptRecordMap.remove(ihybridContainer);
    }

    public boolean verifyTheApi(IJsSdkContainer ihybridContainer, String verifyKey, String nameSpace, String action) {
        // "common" calls pass with no config at all, even when the verify key is empty.
        if ("common".equals(nameSpace)) {
            return true;
        }
        if (TextUtils.isEmpty(verifyKey)) {
            return false;
        }
        Map<String, Pair<String, String>> verifyMap = mVerifiedMap.get(ihybridContainer);
        if (verifyMap != null) {
            Pair<String, String> pair = verifyMap.get(verifyKey);
            if (pair != null && pair.second != null) {
                String apiString = pair.second;
                // Only the list under this exact verify key counts; namespace "media" with action
                // "play" is looked up as "media.play".
                String nameSpaceAction = nameSpace + "." + action;

                return containsApi(apiString, nameSpaceAction);
            }
        }
        return false;
    }

    /**
     * Passes if the API is in the list under any of the container's verify keys, whatever URL is
     * loaded now.
     */
    public boolean verifyTheApiSkipUrl(IJsSdkContainer ihybridContainer, String nameSpace, String action) {
        Map<String, Pair<String, String>> verifyMap = mVerifiedMap.get(ihybridContainer);
        if (verifyMap != null && verifyMap.size() > 0) {
            for (Map.Entry<String, Pair<String, String>> pairEntry : verifyMap.entrySet()) {
                Pair<String, String> pair = pairEntry.getValue();
                if (pair != null && pair.second != null) {
                    String apiString = pair.second;
                    String nameSpaceAction = nameSpace + "." + action;
                    if (containsApi(apiString, nameSpaceAction)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Whole-name match: a hit must not touch a letter, digit, '_', '.', '-' or '$' on either side.
     * Example: searching "media.play" in "x.media.play,media.playAll" finds index 2, which follows
     * a '.', so it is rejected. The next hit at 13 is followed by 'A', so it is rejected too, and
     * the method returns false.
     */
    private static boolean containsApi(String apiString, String nameSpaceAction) {
        int index = apiString.indexOf(nameSpaceAction);
        while (index >= 0) {
            int end = index + nameSpaceAction.length();
            if ((index == 0 || !isApiNameChar(apiString.charAt(index - 1)))
                    && (end == apiString.length() || !isApiNameChar(apiString.charAt(end)))) {
                return true;
            }
            // The search restarts one character past the last hit, so overlapping occurrences are
            // still checked.
            index = apiString.indexOf(nameSpaceAction, index + 1);
        }
        return false;
    }

    private static boolean isApiNameChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == '-' || c == '$';
    }

    public String getVerifiedAppKey(IJsSdkContainer ihybridContainer, String verifyKey) {
        if (!TextUtils.isEmpty(verifyKey)) {
            Map<String, Pair<String, String>> verifyMap = mVerifiedMap.get(ihybridContainer);
            if (verifyMap != null) {
                Pair<String, String> pair = verifyMap.get(verifyKey);
                // Returns "" when the key is empty or unknown, or when the stored pair has no
                // appKey.
                if (pair != null && pair.first != null) {
                    return pair.first;
                }
            }
        }
        return "";
    }

    public boolean containsConfigUrl(IJsSdkContainer ihybridContainer, String verifyKey) {
        if (!TextUtils.isEmpty(verifyKey)) {
            Map<String, Pair<String, String>> verifyMap = mVerifiedMap.get(ihybridContainer);
            if (verifyMap != null) {
                Pair<String, String> pair = verifyMap.get(verifyKey);
                if (pair != null) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True once any grant has been stored for the container, even after the grants are cleared;
     * false only before the first success or after removeApiContainer.
     */
    public boolean hasConfigInWebView(IJsSdkContainer ihybridContainer) {
        return mVerifiedMap.get(ihybridContainer) != null;
    }

    public String getConfigUrl(IJsSdkContainer ihybridContainer) {
        Map<String, Pair<String, String>> verifyMap = mVerifiedMap.get(ihybridContainer);
        StringBuilder builder = new StringBuilder();
        // Keys are appended with no separator, in HashMap order; "noUrl" when there are none.
        if (verifyMap != null && verifyMap.keySet() != null && verifyMap.keySet().size() > 0) {
            for (String s : verifyMap.keySet()) {
                builder.append(s);
            }
        } else {
            builder.append("noUrl");
        }
        return builder.toString();
    }

    public String getOptRecordString(IJsSdkContainer ihybridContainer) {
        List<String> list = mOptRecordMap.get(ihybridContainer);
        // Records are joined with commas; "noOptRecord" when the container has none.
        if (list == null || list.size() <= 0) {
            return "noOptRecord";
        }
        return TextUtils.join(",", list);
    }
}
