/*
 * Names the fixed set of method-call handler classes that belong on one Flutter view's plug-in
 * registry, by extending XMFlutterChannelRegister. The constructor only hands the registry to the
 * base class. The override supplies the classes themselves rather than instances, so whatever
 * creates and attaches the handlers lives in the base class. A new plug-in takes effect only once
 * it is imported and added to the list below.
 */
package com.ximalaya.ting.android.mountains.flutter;

import com.ximalaya.ting.android.mountains.DownloadPlugin;
import com.ximalaya.ting.android.mountains.flutter.plugins.AccountPlugin;
import com.ximalaya.ting.android.mountains.flutter.plugins.APNServicePlugin;
import com.ximalaya.ting.android.mountains.flutter.plugins.CacheManagerPlugin;
import com.ximalaya.ting.android.mountains.flutter.plugins.DeviceInfoPlugin;
import com.ximalaya.ting.android.mountains.flutter.plugins.EnvPlugin;
import com.ximalaya.ting.android.mountains.flutter.plugins.ExceptionReportPlugin;
import com.ximalaya.ting.android.mountains.flutter.plugins.HttpPlugin;
import com.ximalaya.ting.android.mountains.flutter.plugins.ImagePlugin;
import com.ximalaya.ting.android.mountains.flutter.plugins.KeyBoardPlugin;
import com.ximalaya.ting.android.mountains.flutter.plugins.LoginPlugin;
import com.ximalaya.ting.android.mountains.flutter.plugins.MediaPlugin;
import com.ximalaya.ting.android.mountains.flutter.plugins.NativeViewPlugin;
import com.ximalaya.ting.android.mountains.flutter.plugins.NetworkPlugin;
import com.ximalaya.ting.android.mountains.flutter.plugins.OrientationPlugin;
import com.ximalaya.ting.android.mountains.flutter.plugins.PagePlugin;
import com.ximalaya.ting.android.mountains.flutter.plugins.PcmPlugin;
import com.ximalaya.ting.android.mountains.flutter.plugins.PermissionPlugin;
import com.ximalaya.ting.android.mountains.flutter.plugins.SharePlugin;
import com.ximalaya.ting.android.mountains.flutter.plugins.SpPlugin;
import com.ximalaya.ting.android.mountains.flutter.plugins.PlayerPlugin;
import com.ximalaya.ting.android.mountains.flutter.plugins.ToastPlugin;
import com.ximalaya.ting.android.mountains.flutter.plugins.TracePlugin;
import com.ximalaya.ting.android.mountains.flutter.plugins.UploadPlugin;
import com.ximalaya.ting.android.mountains.flutter.plugins.XMDraftAudioPlayPlugin;
import com.ximalaya.ting.android.mountains.flutter.plugins.audio.AudioRecordPlugin;
import com.ximalaya.ting.android.mountains.flutter.plugins.base.XMFlutterChannelRegister;
import com.ximalaya.ting.android.mountains.flutter.plugins.base.XMMethodChannel;

import io.flutter.plugin.common.PluginRegistry;

import java.util.Arrays;
import java.util.List;

/**
 * The app's Flutter plug-ins, registered together on one view's registry.
 */
public class XMPluginsProvider extends XMFlutterChannelRegister {

    /**
     * The registry is not kept here; it is passed straight to XMFlutterChannelRegister, which
     * holds it for registration.
     */
    public XMPluginsProvider(PluginRegistry registry) {
        super(registry);
    }

    /**
     * Each entry must be a class implementing XMMethodChannel.XMMethodCallHandler, or the bounded
     * wildcard type will not compile.
     */
    @Override
    public List<? extends Class<? extends XMMethodChannel.XMMethodCallHandler>> getXMFlutterMethods() {
        // Arrays.asList keeps the order written here, 26 classes, with DownloadPlugin the only one
        // from outside the plugins package; the returned list is fixed-size, so callers that try
        // to add or remove entries get UnsupportedOperationException.
        return Arrays.asList(
                AccountPlugin.class,
                APNServicePlugin.class,
                CacheManagerPlugin.class,
                DeviceInfoPlugin.class,
                EnvPlugin.class,
                ExceptionReportPlugin.class,
                KeyBoardPlugin.class,
                LoginPlugin.class,
                MediaPlugin.class,
                NetworkPlugin.class,
                OrientationPlugin.class,
                PcmPlugin.class,
                PermissionPlugin.class,
                SharePlugin.class,
                ToastPlugin.class,
                TracePlugin.class,
                PlayerPlugin.class,
                AudioRecordPlugin.class,
                XMDraftAudioPlayPlugin.class,
                DownloadPlugin.class,
                UploadPlugin.class,
                HttpPlugin.class,
                ImagePlugin.class,
                NativeViewPlugin.class,
                PagePlugin.class,
                SpPlugin.class);
    }
}
