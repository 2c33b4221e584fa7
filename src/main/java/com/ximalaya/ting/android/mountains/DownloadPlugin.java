/*
 * Handles the "XMDownload" Flutter method channel. It downloads a file with OkHttp into the app's
 * files/download folder, and it reports progress, success and failure as maps on the
 * "XMFlutter.Download" event channel. A "download" call first looks for a stored path that still
 * exists, keyed by trackId when one is given and by URL otherwise, and returns that path at once.
 * Otherwise it adds the URL to a static in-progress set, replies null straight away and lets
 * listener callbacks post events from the network thread. The event sink is stored only in
 * onListen, so Flutter must listen on the event channel before downloading. The success event
 * removes the URL from the set and saves the path under the same key.
 */
package com.ximalaya.ting.android.mountains;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.ximalaya.ting.android.mountains.flutter.plugins.base.XMMethodChannel;
import com.ximalaya.ting.android.mountains.utils.QFSharedPreferencesUtil;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadPlugin extends XMMethodChannel.XMMethodCallHandler {

    private static final String NAME = "XMDownload";
    private EventChannel eventChannel;
    /**
     * Set only in onListen; before that the reference itself is null.
     */
    private WeakReference<EventChannel.EventSink> eventSinkWeakReference;
    /**
     * Static, so every instance shares the set of URLs currently downloading; entries are removed
     * in the posted success and failure runnables.
     */
    private static Set<String> downloadPool = new HashSet<>();

    public DownloadPlugin(PluginRegistry.Registrar registrar) {
        super(registrar);
        eventChannel = new EventChannel(registrar.messenger(), "XMFlutter.Download");
        eventChannel.setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object arguments, EventChannel.EventSink eventSink) {
                eventSinkWeakReference = new WeakReference<>(eventSink);
            }

            @Override
            public void onCancel(Object arguments) {

            }
        });
    }

    @Override
    public void realMethodCall(MethodCall call,@NonNull MethodChannel.Result result) {
        String url;
        // -1 means no track id was given; it decides the preferences key at the save step.
        Long trackId = -1L;
        switch (call.method) {
            case "download":
                url = call.argument("url");
                if (call.hasArgument("trackId")) {
                    trackId = ((Integer) call.argument("trackId")).longValue();
                }
                // A non-empty result means a stored file still exists, for example trackId 42
                // mapped to an existing file, so the call replies with url and filePath and
                // nothing is downloaded.
                String filePath = getFilePath(call);
                if (!TextUtils.isEmpty(filePath)) {
                    Map<String, Object> data = new HashMap<>();
                    data.put("url", url);
                    data.put("filePath", filePath);
                    result.success(data);
                    return;
                }
                // The URL joins the pool before the request is queued, so isDownloading reports
                // true from now on.
                downloadPool.add(url);
                final String finalUrl = url;
                final long finalTrackId = trackId;
                // The listener methods run on OkHttp's callback thread and pass their work to
                // post, which runs the event code.
                download(url, new OnDownloadListener() {

                    @Override
                    public void onDownloadSuccess(int responseCode, String filePath) {
                        try {
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    Map<String, Object> argument = new HashMap<>();
                                    argument.put("event", "downloadSuccess");
                                    argument.put("url", finalUrl);
                                    argument.put("filePath", filePath);
                                    eventSinkWeakReference.get().success(argument);
                                    downloadPool.remove(finalUrl);
                                    // The key matches the one getFilePath looks up: trackId 42
                                    // gives key "42", and no trackId gives the URL itself.
                                    QFSharedPreferencesUtil.getInstance(MainApplication.getInstance()).saveString(finalTrackId == -1 ? finalUrl : String.valueOf(finalTrackId), filePath);
                                }
                            });
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onDownloading(double progress, long currentLength, long totalLength) {
                        try {
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    Map<String, Object> argument = new HashMap<>();
                                    argument.put("event", "downloadLoading");
                                    // Progress is sent as its string form, for example "0.5".
                                    argument.put("progress", String.valueOf(progress));
                                    argument.put("url", finalUrl);
                                    eventSinkWeakReference.get().success(argument);
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onDownloadFailed(Exception e) {
                        try {
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    Map<String, Object> argument = new HashMap<>();
                                    argument.put("event", "downloadFailed");
                                    argument.put("url", finalUrl);
                                    argument.put("message", e.getMessage());
                                    eventSinkWeakReference.get().success(argument);
                                    downloadPool.remove(finalUrl);
                                }
                            });
                        } catch (Exception ex) {

                        }
                    }
                });
                // The method call gets its reply at once; the download's outcome arrives only as
                // events.
                result.success(null);
                break;
            case "isDownloading":
                url = call.argument("url");
                // true only between the add above and the removal in a posted success or failure
                // event.
                result.success(downloadPool.contains(url));
                break;
            case "getFilePathByUrl":
                // Returns the stored path, or an empty value when there is none or the file has
                // gone.
                result.success(getFilePath(call));
            default:
                break;
        }
    }

    /**
     * Looks up the saved path, using the trackId as the key when one is given and the URL
     * otherwise. When the file at that path no longer exists, the entry is overwritten with "" and
     * "" is returned.
     */
    private String getFilePath(MethodCall call) {
        String url = call.argument("url");
        Integer trackId = -1;
        if (call.hasArgument("trackId")) {
            trackId = call.argument("trackId");
        }
        // trackId is unboxed for this comparison.
        if (trackId != -1) {
            url = String.valueOf(trackId);
        }
        String filePath = QFSharedPreferencesUtil.getInstance(MainApplication.getInstance()).getString(url);
        if (!TextUtils.isEmpty(filePath)) {
            if (!new File(filePath).exists()) {
                QFSharedPreferencesUtil.getInstance(MainApplication.getInstance()).saveString(url, "");
                filePath = "";
            }
        }
        return filePath;
    }

    public void download(final String url, final OnDownloadListener listener) {
        try {
            // OkHttp's builder rejects a malformed URL by throwing; the outer catch turns that
            // into onDownloadFailed.
            Request request = new Request.Builder().url(url).build();
            // A new client is built for each download, with a 15-second read timeout.
            final OkHttpClient client = new OkHttpClient()
                    .newBuilder()
                    .readTimeout(15, TimeUnit.SECONDS)
                    .build();
            final Call call = client.newCall(request);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    listener.onDownloadFailed(e);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    InputStream is = null;
                    byte[] buf = new byte[2048];
                    int len = 0;
                    FileOutputStream fos = null;
                    try {
                        // Files go to <app files dir>/download, and the directory is created on
                        // first use.
                        String savePath = registrar.context().getFilesDir() + File.separator + "download";
                        File parentFile = new File(savePath);
                        if (!parentFile.exists()) {
                            parentFile.mkdirs();
                        }
                        is = response.body().byteStream();
                        // A non-2xx status becomes an IOException carrying the code, so the caller
                        // gets a failure event, not a saved error page.
                        if (!response.isSuccessful()) {
                            throw new IOException("HTTP " + response.code());
                        }
                        // contentLength is -1 when the length is unknown, so progress stays 0;
                        // with a total of 4096, the first 2048-byte chunk gives 0.5.
                        long total = response.body().contentLength();
                        // The file name is the URL's last path segment, so two URLs ending in the
                        // same name write to the same file.
                        File file = new File(savePath, getNameFromUrl(url));
                        fos = new FileOutputStream(file);
                        long sum = 0;
                        while ((len = is.read(buf)) != -1) {
                            fos.write(buf, 0, len);
                            sum += len;
                            float progress = total > 0 ? sum * 1.0f / total : 0f;
                            listener.onDownloading(progress, sum, total);
                        }
                        // The data is flushed before success is reported, so the path handed on
                        // points to a complete file.
                        fos.flush();
                        listener.onDownloadSuccess(response.code(), file.getAbsolutePath());
                    } catch (Exception e) {
                        listener.onDownloadFailed(e);
                    } finally {
                        // Both streams are closed here whether the download succeeded or failed,
                        // and errors from close are ignored.
                        try {
                            if (is != null)
                                is.close();
                        } catch (IOException e) {
                        }
                        try {
                            if (fos != null)
                                fos.close();
                        } catch (IOException e) {
                        }
                    }
                }
            });
        } catch (Exception e) {
            listener.onDownloadFailed(e);
        }
    }
    /**
     * Takes everything after the last "/", so ".../audio/x.m4a" gives "x.m4a", and a string with
     * no slash is returned whole because the index becomes 0.
     */
    private String getNameFromUrl(String url) {
        return url.substring(url.lastIndexOf("/") + 1);
    }
    @Override
    public String getName() {
        return NAME;
    }

    /**
     * download calls these methods on OkHttp's callback thread, not the main thread.
     */
    public interface OnDownloadListener {
        /**
         * 下载成功
         */
        void onDownloadSuccess(int responseCode, String filePath);

        /**
         * @param progress      下载进度
         * @param currentLength 下载成功长度
         * @param totalLength   下载总长度
         */
        void onDownloading(double progress, long currentLength, long totalLength);

        /**
         * 下载失败
         */
        void onDownloadFailed(Exception e);
    }
}
