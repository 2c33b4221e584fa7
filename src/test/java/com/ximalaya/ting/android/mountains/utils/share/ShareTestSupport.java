/*
 * Helpers for the share tests. install adds a package to Robolectric's shadow package manager so
 * checks for an installed app find it. Results turns each callback into a string that tests
 * compare as a whole list. link builds a link model with the fixed title and URL that tests expect
 * in outgoing intents.
 */
package com.ximalaya.ting.android.mountains.utils.share;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.ximalaya.ting.android.shareservice.base.IShareResultCallBack;
import com.ximalaya.ting.android.shareservice.base.ShareFailMsg;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Installs the share platforms' apps on the test device and records share results. */
class ShareTestSupport {

    static void install(Context context, String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    /** Every result a share reported: "success", or the fail code and text. */
    static class Results implements IShareResultCallBack {
        final List<String> results = new ArrayList<>();

        @Override
        public void onShareSuccess() {
            results.add("success");
        }

        @Override
        public void onShareFail(ShareFailMsg msg) {
            // A failure becomes code, colon, text; e.g. code 2 with 分享取消！ gives "2:分享取消！".
            results.add(msg.getErrorCode() + ":" + msg.getErrorMsg());
        }
    }

    /**
     * A null type leaves the channel to the share panel; any other value names the channel that
     * share() goes to without a panel.
     */
    static ShareWrapContentModel link(String type) {
        ShareWrapContentModel model = new ShareWrapContentModel();
        model.type = type;
        model.mediaType = "link";
        model.title = "Morning news";
        model.content = "Listen now";
        model.url = "http://www.share.example/track/1";
        return model;
    }

}
