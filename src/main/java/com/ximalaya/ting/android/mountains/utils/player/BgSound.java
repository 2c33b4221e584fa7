/*
 * Describes one sound item of three kinds, told apart by type: a sound effect (0), a local music
 * file (1) or an online track (2). A constructor for each kind fills the fields and builds the
 * display title, and a JSON constructor reads the same keys that toSpString writes. getDataSource
 * and getFilePosition turn the item into a location: a local path, a file under the app's external
 * files folder, or the remote url. Gson annotations map alternate server keys onto id, showTitle,
 * author and url, and equality matches on a shared non-zero id or an equal path.
 */
package com.ximalaya.ting.android.mountains.utils.player;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BgSound extends BasePinYinData {

    //下载状态（未下载，已下载-在线、本地）
    public static final int UNDOWNLOAD = 0;
    public static final int DOWNLOADING = 1;
    public static final int DOWNLOAD_PAUSE = 2;
    public static final int DOWNLOADED = 3;
    public static final int DOWNLOAD_ERROR = 4;

    /**
     * Gson also accepts trackId for this field.
     */
    @Expose
    @SerializedName(value = "id", alternate = { "trackId" })
    public long id;
    /**
     * getFormateDuration treats duration as seconds.
     */
    @Expose
    public long duration, downloadCount, usedCount, authStart, authEnd;
    @Expose
    public String title, path, status, musicPic;
    @Expose
    @SerializedName(value = "showTitle", alternate = { "musicName" })
    public String showTitle;
    /**
     * 音效：type为0
     * 本地音乐：type为1
     * 在线音乐：type为2
     */
    @Expose
    public int type;
    /**
     * Has a SerializedName but no Expose, so a Gson instance that excludes fields without Expose
     * leaves it out.
     */
    @SerializedName(value = "author", alternate = { "musician" })
    public String author;
    @Expose
    @SerializedName(value = "url", alternate = { "playPath" })
    public String url;
    public long currentDownLoadedSize;
    public long totalSize;
    public int downloadProgress;
    /**
     * Starts as UNDOWNLOAD; holds one of the five state constants above.
     */
    @Expose
    public int downLoadState = UNDOWNLOAD;
    @Expose
    public boolean canDelete = true;
    public boolean isOnlineMusic = true;

    public int imgId;

    private List<BgMusicCategory> categories;

    @Expose
    public long categoryId;

    /**
     * 在线音频下载完成的时间
     */
    public long downLoadTime;
    public float when;

    public boolean isSelected;
    private static final String ONLINE_MUSIC_TAG = "_xmly_online_music_";
    /**
     * 是否需要被收起来
     */
    public boolean needHide;

    public BgSound() {

    }

    /**
     * Copies only the fields listed here; author, imgId, download progress, categories and
     * selection state keep their defaults.
     */
    public BgSound(BgSound bgSound) {
        this.id = bgSound.id;
        this.showTitle = bgSound.showTitle;
        this.duration = bgSound.duration;
        this.path = bgSound.path;
        this.url = bgSound.url;
        this.title = bgSound.title;
        this.type = bgSound.type;
        this.downLoadState = bgSound.downLoadState;
        this.categoryId = bgSound.categoryId;
        this.canDelete = bgSound.canDelete;
    }

    /**
     * 本地音频
     *
     * @param title 标题
     * @param id xmly库中id
     * @param path 本地音频路径
     * @param author 作者
     * @param duration 时长
     */
    public BgSound(String title, long id, String path, String author, long duration) {
        type = TYPE_LOCAL_MUSIC;
        this.title = title;
        this.id = id;
        this.path = path;
        this.author = author;
        this.duration = duration;
        // Built after author is assigned, because buildShowTitle reads both title and author.
        this.showTitle = buildShowTitle();
        downLoadState = DOWNLOADED;
    }

    /**
     * 在线音频
     *
     * @param id xm库中id
     * @param title 标题
     * @param duration 时长
     * @param author 作者
     * @param url 路径
     */
    public BgSound(long id, String title, long duration, String author, String url, long categoryId, int downLoadState) {
        type = TYPE_ONLINE_MUSIC;
        this.id = id;
        this.title = title;
        this.duration = duration;
        this.author = author;
        this.url = url;
        this.categoryId = categoryId;
        this.showTitle = buildShowTitle();
        this.downLoadState = downLoadState;
    }

    public BgSound(long id, String title, String path, int resId, long duration) {
        type = TYPE_SOUND_EFFECT;
        this.id = id;
        this.title = title;
        this.path = path;
        this.imgId = resId;
        this.duration = duration;
        // Effects show the bare title with no author suffix.
        this.showTitle = title;
        downLoadState = DOWNLOADED;
    }

    /**
     * 描述：通过配置的json字符串新建BgSound
     *
     * @param sound String
     */
    public BgSound(String sound) {
        // Null or empty input leaves every field at its default.
        if (sound != null && !"".equals(sound)) {
            JSONObject jsonObject = null;
            // Malformed JSON is only logged; jsonObject stays null and the fields keep their
            // defaults.
            try {
                jsonObject = new JSONObject(sound);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (jsonObject != null) {
                // Missing keys read as 0 or an empty string, so downLoadState falls back to
                // UNDOWNLOAD and type to TYPE_SOUND_EFFECT.
                id = jsonObject.optInt("id");
                title = jsonObject.optString("title");
                showTitle = jsonObject.optString("showTitle");
                duration = jsonObject.optLong("duration");
                type = jsonObject.optInt("type");
                path = jsonObject.optString("path");
                url = jsonObject.optString("url");
                downLoadState = jsonObject.optInt("downLoadState");
                categoryId = jsonObject.optLong("categoryId");
                downLoadTime = jsonObject.optLong("downLoadTime");
            }
        }
    }

    /**
     * Hashes the path only; a null path gives 31.
     */
    @Override public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((path == null) ? 0 : path.hashCode());
        return result;
    }

    //都在id不为0时才比较id
    @Override public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        try {
            // A non-BgSound argument makes this cast throw, which is caught below so the result is
            // false.
            BgSound other = (BgSound) obj;
            // Ids count only when both are non-zero: ids 5 and 5 match, while ids 0 and 0 fall
            // through to the path check.
            if (id != 0 && other.id != 0 && id == other.id) {
                return true;
            }
            if (path != null && path.equals(other.path)) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public List<BgMusicCategory> getCategories() {
        return categories;
    }

    public void setCategories(List<BgMusicCategory> categories) {
        this.categories = categories;
    }

    public String buildShowTitle() {
        StringBuilder result = new StringBuilder();
        // Title Rain with author A gives Rain - A; an empty author or the literal <unknown> gives
        // just Rain.
        if (!"".equals(author) && !"<unknown>".equals(author)) {
            result.append(title).append(" - ").append(author);
        } else {
            result.append(title);
        }
        return result.toString();
    }

    public void setTitle(String titleStr) {
        title = titleStr;
        // Rebuilt so that showTitle follows the new title.
        showTitle = buildShowTitle();
    }

    public String toSpString() {
        return "{" +
            "id=" + id +
            ", title='" + title + '\'' +
            ", showTitle='" + showTitle + '\'' +
            ", duration=" + duration +
            ", type=" + type +
            ", path='" + path + '\'' +
            ", author='" + author + '\'' +
            ", url='" + url + '\'' +
            ", downLoadState=" + downLoadState +
            ", categoryId=" + categoryId +
            ", downLoadTime=" + downLoadTime +
            '}';
    }

    public String getDataSource(Context context) {
        // An unknown type gives an empty string.
        switch (type) {
            case TYPE_LOCAL_MUSIC:
                return path;
            case TYPE_ONLINE_MUSIC:
                // A finished download plays from the local copy; every other state streams from
                // url.
                if (downLoadState == DOWNLOADED) { //已下载完成
                    return getOnlineMusicAbsolutePath(context) + File.separator + getOnlineMusicFileName();
                } else {
                    return url;
                }
            case TYPE_SOUND_EFFECT:
                return getEffectAbsolutePath(context);
            default:
                return "";
        }
    }

    public String getFilePosition(Context context) {
        switch (type) {
            case TYPE_LOCAL_MUSIC:
                return path;
            case TYPE_ONLINE_MUSIC:
                // Unlike getDataSource, this returns the local download location whatever the
                // download state is.
                return getOnlineMusicAbsolutePath(context) + File.separator +
                    getOnlineMusicFileName();
            case TYPE_SOUND_EFFECT:
                return getEffectAbsolutePath(context);
            default:
                return "";
        }
    }

    /**
     * 返回包含时长信息的字符串
     *
     * @return 时长信息的字符串
     */
    public String getFormateDuration() {
        // Duration 125 gives 2 minutes and 5 seconds, shown as 02:05; 100 minutes or more shows
        // three minute digits.
        int minutes = (int) (duration / 60);
        int seconds = (int) (duration % 60);
        StringBuilder text = new StringBuilder();
        if (minutes < 10) {
            text.append('0');
        }
        text.append(minutes).append(':');
        if (seconds < 10) {
            text.append('0');
        }
        text.append(seconds);
        return text.toString();
    }

    /**
     * 获取本地曲名
     *
     * @return 曲名
     */
    public String getOnlineMusicFileName() {
        String suffix = ".mp3";
        // The suffix comes from the url: a/b.m4a?t=1 gives .m4a by cutting at the question mark,
        // a/b.ogg gives .ogg, and a missing url or one without a dot keeps .mp3.
        if (!TextUtils.isEmpty(url) && url.contains(".")) {
            if (url.contains("?") && url.indexOf("?") > url.indexOf(".")) {
                suffix = url.substring(url.lastIndexOf("."), url.indexOf("?"));
            } else {
                suffix = url.substring(url.lastIndexOf("."));
            }
        }
        // Title Rain, id 7 and suffix .m4a give Rain_xmly_online_music_7.m4a.
        return title + ONLINE_MUSIC_TAG + id + suffix;
    }

    /**
     * 获取在线音乐的保存路径
     *
     * @param context Context
     * @return 音乐路径
     */
    public String getOnlineMusicAbsolutePath(Context context) {
        String path = "";
        // When the external files folder is unavailable this returns an empty string, so
        // getDataSource then yields a name that starts with the separator.
        File file = context.getExternalFilesDir("");
        if (file != null) {
            path = file.getPath() + File.separator + "online_music";
        }
        return path;
    }

    /**
     * 获取音效的绝对路径
     *
     * @param context Context
     * @return 音乐路径
     */
    public String getEffectAbsolutePath(Context context) {
        // An effect without a path falls back to url; otherwise path is taken as relative to the
        // external files folder.
        if (TextUtils.isEmpty(path)) {
            return url;
        }
        // This local shadows the field, which is read below as this.path.
        String path = "";
        File file = context.getExternalFilesDir("");
        if (file != null) {
            path = file.getPath() + File.separator + this.path;
        }
        return path;
    }

    /**
     * 获取音效外层文件夹的路径
     *
     * @param context Context
     * @return 音乐路径
     */
    public String getEffectFolder(Context context) {
        String path = "";
        File file = context.getExternalFilesDir("");
        if (file != null) {
            path = file.getPath();
        }
        return path;
    }

    public String getFormatTitle() { //左右加上空格
        // Title Rain becomes a space, then Rain in double quotes, then a space.
        return " \"" + showTitle + "\" ";
    }

    public String getShowTitle() {
        // Returns an empty string rather than null.
        return TextUtils.isEmpty(showTitle) ? "" : showTitle;
    }

    /**
     * These values match the switch cases above and the integer read from JSON.
     */
    public static final int TYPE_SOUND_EFFECT = 0;
    public static final int TYPE_LOCAL_MUSIC = 1;
    public static final int TYPE_ONLINE_MUSIC = 2;
}
