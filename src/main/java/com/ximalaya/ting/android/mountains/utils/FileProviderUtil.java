package com.ximalaya.ting.android.mountains.utils;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.ximalaya.ting.android.mountains.MainApplication;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 用于支持FileProvider，同时兼容以前的版本
 **/
public class FileProviderUtil {

    /**
     * Authority handed to FileProvider.getUriForFile; it has to match the authority of the
     * provider registered in the manifest, and FileUtils repeats the same literal.
     */
    public static final String FILE_PROVIDER_HOST = "com.ximalaya.ting.android.mountains.utils.CommonFileProvider";

    public static Uri fromFile(File file) {
        Context context = MainApplication.getInstance().getApplicationContext();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return fromFileFor24(context, file);
        }

        return Uri.fromFile(file);
    }

    public static Uri fromFile(Context context, File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return fromFileFor24(context, file);
        }
        return Uri.fromFile(file);
    }

    /**
     * FileProvider.getUriForFile throws IllegalArgumentException when the file lies outside the
     * paths configured for that provider.
     */
    private static Uri fromFileFor24(Context context, File file) {
        return FileProvider.getUriForFile(context, FILE_PROVIDER_HOST, file);
    }

    /**
     * On N and later the data is a provider content URI, read access is always granted, and write
     * access only when writeAble is true; older versions get a file URI with no grant flags.
     */
    public static void setIntentDataAndType(Intent intent, String type, File file,
            boolean writeAble) {
        Context context = MainApplication.getInstance().getApplicationContext();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setDataAndType(fromFile(context, file), type);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (writeAble) {
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        } else {
            intent.setDataAndType(Uri.fromFile(file), type);
        }
    }

    /**
     * Grants both read and write on N and later whatever the intent's data is, and does nothing on
     * older versions.
     */
    public static void addFlagIfNeed(Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags((Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    | (Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        }
    }

    /**
     * Same steps as the overload above, but uses the caller's context instead of the
     * application's.
     */
    public static void setIntentDataAndType(Context context, Intent intent, String type, File file,
            boolean writeAble) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setDataAndType(fromFile(context, file), type);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (writeAble) {
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        } else {
            intent.setDataAndType(Uri.fromFile(file), type);
        }
    }

    /**
     * Camera and crop intents carry their target in EXTRA_OUTPUT rather than in the data field,
     * and grant flags cover only the data and ClipData, so the URI is copied into ClipData with an
     * empty label.
     */
    public static void setIntentForCameraCrop(Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri uri = null;
            try {
                // If EXTRA_OUTPUT holds something other than a Uri, the ClassCastException is
                // ignored, uri stays null and the intent is left unchanged.
                uri = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            } catch (ClassCastException ignored) {
            }

            if (uri != null) {
                intent.setClipData(ClipData.newRawUri("", uri));
                intent.addFlags((Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        | (Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
            }
        }
    }

    /**
     * On N and later, any URI whose scheme contains "file" is rewritten into a provider content
     * URI; other schemes come back unchanged. Any exception is printed and the original uri is
     * returned, including a null uri or a path outside the provider's roots.
     */
    public static Uri replaceUriIfNeed(Uri uri) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                if (uri.getScheme() != null && uri.getScheme().contains("file") &&
                        uri.getPath() != null) {
                    File file = new File(uri.getPath());
                    return FileProviderUtil.fromFile(file);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return uri;
    }

    /**
     * For a content URI it reads the picked image's DATA path and wraps that file in a provider
     * URI; for a file URI it behaves like replaceUriIfNeed. Every failure falls through to
     * returning the uri it was given.
     */
    public static Uri replaceUriFromPickImage(Context context, Uri uri) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                if (uri != null && uri.getScheme() != null && uri.getScheme().contains("content")) {
                    try {
                        String[] proj = { MediaStore.Images.Media.DATA };
                        Cursor cursor = context.getContentResolver().query(uri, proj, null, null, null);
                        if (cursor != null) {
                            String path;
                            try {
                                // The moveToFirst result is not checked, so an empty cursor makes
                                // getString throw; the inner catch prints that and the original
                                // uri is returned.
                                cursor.moveToFirst();
                                path = cursor.getString(cursor.getColumnIndex(proj[0]));
                            } finally {
                                cursor.close();
                            }
                            if (path != null) {
                                File file = new File(path);
                                return FileProviderUtil.fromFileFor24(context, file);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (uri != null && uri.getScheme() != null && uri.getScheme().contains(
                        "file") &&
                        uri.getPath() != null) {
                    File file = new File(uri.getPath());
                    return FileProviderUtil.fromFile(file);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return uri;
    }

    /**
     * Opens the URI read-only through the content resolver and returns its descriptor, or null
     * when uri is null or the resolver throws FileNotFoundException.
     */
    public static FileDescriptor getFileDescriptorFromURI(Uri uri) {
        try {
            if (uri == null) {
                return null;
            }
            Context context = MainApplication.getInstance().getApplicationContext();
            ParcelFileDescriptor parcelFileDescriptor =
                    context.getContentResolver().openFileDescriptor(uri, "r");
            return parcelFileDescriptor.getFileDescriptor();
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
            Log.e("MainActivity", "File not found.");
        }
        return null;
    }

    /**
     * 通过uri获取文件的绝对路径
     *
     * @return file path 返回文件绝对路径
     */
    @SuppressLint("NewApi")
    public static String getAudioUriPath(Context context, Uri uri) {
        final boolean isKitKat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT; // 4.4以后
        // A documents-provider media URI has an id such as "audio:17"; the part after the colon,
        // "17", is looked up by _ID in the external audio table.
        if (isKitKat && isMediaDocument(uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            String[] split = docId.split(":");
            String id = split[1];

            String[] column = { MediaStore.Audio.Media.DATA };
            String sel = MediaStore.Audio.Media._ID + "=?";

            Cursor cursor = null;
            String path = null;
            try {
                // Exceptions from the query are printed, and path stays null when no row matches.
                cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        column, sel, new String[] { id }, null);
                int columnIndex = 0;
                if (cursor != null && cursor.moveToFirst()) {
                    columnIndex = cursor.getColumnIndexOrThrow(column[0]);
                    path = cursor.getString(columnIndex);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return path;
        } else {
            // 4.4以前或非媒体文档
            String data = null;
            Cursor cursor = null;
            try {
                final String column = MediaStore.Audio.Media.DATA;
                final String column_name = MediaStore.Audio.Media.DISPLAY_NAME;
                final String[] projExp = new String[] { column, column_name };
                cursor = context.getContentResolver().query(uri, projExp, null, null, null);
                if (cursor == null) {
                    // A null cursor means the resolver could not answer, so the raw path of the
                    // URI is returned.
                    return uri.getPath();
                }
                if (cursor.moveToFirst()) {
                    int column_index = cursor.getColumnIndex(column);
                    data = column_index >= 0 ? cursor.getString(column_index) : null;
                    // When DATA is absent or empty, the content is copied into the cache under the
                    // display name and that copy's path is returned. A cursor with no rows leaves
                    // data as null.
                    if (column_index <= -1 || TextUtils.isEmpty(data)) {
                        final String fname = cursor.getString(cursor.getColumnIndex(column_name));
                        data =
                                getPathFromInputStreamUri(context, uri, fname);
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return data;
        }
    }

    public static String getFileFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // String.valueOf turns a null scheme into "null", so the switch never sees null and such
        // URIs take the default branch, which uses getPath.
        switch (String.valueOf(uri.getScheme())) {
            case ContentResolver.SCHEME_CONTENT:
                return getAudioUriPath(context,uri);
            default:
                return new File(uri.getPath()).getAbsolutePath();
        }
    }

    /**
     * @return Whether the URI is a media document.
     */
    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    /**
     * 将uri对应的内容拷贝到缓存文件中，并返回该文件的路径
     */
    private static String getPathFromInputStreamUri(Context context, Uri uri, String displayName){
        // Returns null when the URI has no authority or when opening or copying throws, since
        // those exceptions are dropped. The input stream is closed in every case.
        String filePath = null;
        if (uri.getAuthority() != null) {
            InputStream inputStream = null;
            try {
                inputStream  = context.getContentResolver().openInputStream(uri);
                File file = createTemporalFileFrom(context,inputStream, displayName);
                filePath = file.getPath();
            } catch (Exception e) {
            } finally {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (Exception e) {
                }
            }
        }
        return filePath;
    }

    /**
     * 将对应的内存文件拷贝到本地的cache文件中存储
     */
    private static File createTemporalFileFrom(Context context, InputStream inputStream,
                                               String displayName) throws IOException {
        // A null stream gives a null file, which getPathFromInputStreamUri then turns into a
        // NullPointerException that it swallows.
        if (inputStream != null) {
            int read;
            byte[] buffers = new byte[8192];
            // 只取文件名部分，防止写到缓存目录之外
            File targetFile = new File(context.getExternalCacheDir(), new File(displayName).getName());
            // An older file with the same name is deleted first, so repeated picks of the same
            // name overwrite each other.
            if (targetFile.exists()) {
                targetFile.delete();
            }

            OutputStream outputStream = new FileOutputStream(targetFile);

            try {
                while ((read = inputStream.read(buffers)) != -1) {
                    outputStream.write(buffers, 0, read);
                }

                outputStream.flush();
            } catch (IOException e) {
                // A partly written copy is removed before the IOException is rethrown to the
                // caller.
                targetFile.delete();
                throw e;
            } finally {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return targetFile;
        }

        return null;
    }
}
