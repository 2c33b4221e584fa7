package com.ximalaya.ting.android.firework;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ximalaya.ting.android.firework.model.Firework;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

/** Page, view and file helpers of the pop-up manager. */
public class Util {

    /** The page id of an activity or fragment: the logic name tagged on its view, else its class. */
    public static String getPageName(Object page) {
        if (page == null) return "";
        View view = null;
        if (page instanceof Activity && ((Activity) page).getWindow() != null) {
            view = ((Activity) page).getWindow().getDecorView();
        } else if (page instanceof Fragment) {
            view = ((Fragment) page).getView();
        }
        Object tag = view == null ? null : view.getTag(R.id.firework_page_logic_name);
        return tag instanceof String ? (String) tag : page.getClass().getName();
    }

    public static boolean isParentFraVisible(Fragment fragment) {
        Fragment parent = fragment.getParentFragment();
        while (parent != null) {
            if (parent.isHidden() || !parent.getUserVisibleHint()) return false;
            parent = parent.getParentFragment();
        }
        return true;
    }

    public static ViewGroup getRootView(Activity activity) {
        if (activity == null || activity.getWindow() == null) return null;
        View decor = activity.getWindow().getDecorView();
        return decor instanceof ViewGroup ? (ViewGroup) decor : null;
    }

    /** A checked native dialog or a dialog fragment is showing over the activity. */
    public static boolean hasOthersDialog(Activity activity) {
        if (FireworkApi.getInstance().isNtDialogIsShowing()) return true;
        if (activity instanceof FragmentActivity) {
            for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null
                        && ((DialogFragment) f).getDialog().isShowing()) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Video fireworks need a transparent-video player, which this app does not carry; others need nothing. */
    public static void initAlphaVideo(Firework firework, Activity activity) {
    }

    public static boolean isDebugAble(Context context) {
        return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    private static File cacheFile(String name) {
        return FireworkApi.cacheDir == null ? null : new File(FireworkApi.cacheDir, name);
    }

    public static void deleteCacheFile(String name) {
        File f = cacheFile(name);
        if (f != null && f.exists()) f.delete();
    }

    /** The content of a cache file written by an earlier version, or null. */
    public static String getConfigFromFile(String name) {
        File f = cacheFile(name);
        if (f == null || !f.isFile()) return null;
        try (FileInputStream in = new FileInputStream(f)) {
            byte[] data = new byte[(int) f.length()];
            int off = 0, n;
            while (off < data.length && (n = in.read(data, off, data.length - off)) > 0) off += n;
            return new String(data, 0, off, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /** The layout id tagged on the first inflated view of a dialog's tree, or 0. */
    public static int findIdByTag(View root) {
        Queue<View> queue = new LinkedList<>();
        queue.add(root);
        while (!queue.isEmpty()) {
            View v = queue.poll();
            Object tag = v.getTag(R.id.common_key_mark_inflate_layout_name);
            if (tag instanceof Integer && (Integer) tag != 0) return (Integer) tag;
            if (v instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) v;
                for (int i = 0; i < vg.getChildCount(); i++) queue.add(vg.getChildAt(i));
            }
        }
        return 0;
    }

    public static String stringToMD5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            return s;
        }
    }

    /**
     * Records a shown native dialog as a close log of unknown type (10); it is reported as such
     * after a moment, or as type 4 when the app goes to the background first.
     */
    public static void parseNativeCloseLog(String pageId, String dialogName, long showTime) {
        Map<String, String> map = new HashMap<>();
        map.put("pageId", pageId);
        map.put("nativeName", dialogName);
        map.put("showTime", String.valueOf(showTime));
        map.put("closeType", "10");
        FireworkApi.getInstance().closeLog(map);
    }
}
