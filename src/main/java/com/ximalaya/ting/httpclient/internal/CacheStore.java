/*
 * Keeps answers under a string key in two tiers: an LruCache in memory, and one Gson-written JSON
 * file per key under the app's cache dir in httpclient. put writes both tiers and then trims the
 * directory. get checks memory first, then loads the file back into memory. find adds an optional
 * check of the request's params and headers against the stored ones. get and put are synchronized
 * on the store.
 */
package com.ximalaya.ting.httpclient.internal;

import android.content.Context;
import android.util.LruCache;

import com.google.gson.Gson;
import com.ximalaya.ting.httpclient.CacheControl;
import com.ximalaya.ting.httpclient.internal.cache.CacheEntry;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Answers kept by key in memory (up to memorySize bytes of body) and as JSON files under the cache
 * directory (up to diskSize bytes, oldest dropped first), so they outlive the process.
 */
public class CacheStore {
    private final LruCache<String, CacheEntry> memory;
    private final File dir;
    private final long diskSize;
    private final Gson gson = new Gson();

    public CacheStore(Context context, int memorySize, int diskSize) {
        memory = new LruCache<String, CacheEntry>(memorySize) {
            @Override
            protected int sizeOf(String key, CacheEntry value) {
                // An entry's size is its body's length in chars plus one: a body "abc" costs 4, a
                // null body costs 1, and no entry counts as zero.
                return value.getBody() == null ? 1 : value.getBody().length() + 1;
            }
        };
        dir = new File(context.getCacheDir(), "httpclient");
        this.diskSize = diskSize;
    }

    /**
     * The entry under key, or null when there is none or when the control's request matcher
     * finds the request's params and headers differ from those it was stored with.
     */
    public CacheEntry find(String key, Map params, Map headers, CacheControl cacheControl) {
        CacheEntry entry = get(key);
        if (entry != null && cacheControl != null && cacheControl.requestMatcher != null
                && !cacheControl.requestMatcher.matches(params, entry.getRequestParams(), headers, entry.getRequestHeaders())) {
            return null;
        }
        return entry;
    }

    public synchronized CacheEntry get(String key) {
        if (key == null) {
            return null;
        }
        CacheEntry entry = memory.get(key);
        if (entry == null) {
            File file = file(key);
            if (file.exists()) {
                try {
                    // A file that cannot be read or parsed is deleted, so the next lookup misses
                    // instead of failing again.
                    entry = gson.fromJson(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), CacheEntry.class);
                    memory.put(key, entry);
                } catch (Exception e) {
                    file.delete();
                }
            }
        }
        return entry;
    }

    public synchronized void put(String key, Map params, Map headers, int statusCode, String body,
                                 Map<String, String> respHeaders, CacheControl cacheControl) {
        if (key == null) {
            return;
        }
        // Params and headers are stored as string maps, so the matcher later compares strings
        // rather than the original objects.
        CacheEntry entry = new CacheEntry(System.currentTimeMillis(), statusCode, body, respHeaders,
                strings(params), strings(headers));
        memory.put(key, entry);
        try {
            dir.mkdirs();
            Files.write(file(key).toPath(), gson.toJson(entry).getBytes(StandardCharsets.UTF_8));
            // Trimming runs after every successful write, so the new file is already counted.
            trim();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void trim() {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        long total = 0;
        for (File f : files) {
            total += f.length();
        }
        // Files are ordered oldest first by modification time; the loop stops before the last one,
        // so the newest file is kept even when it alone exceeds diskSize.
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        for (int i = 0; i < files.length - 1 && total > diskSize; i++) {
            total -= files[i].length();
            files[i].delete();
        }
    }

    private File file(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
            // The file name is the key's MD5 written as 32 zero-padded hex digits, giving any key
            // a fixed-length name with no path characters.
            return new File(dir, String.format("%032x", new BigInteger(1, digest)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> strings(Map<?, ?> map) {
        Map<String, String> out = new HashMap<>();
        if (map != null) {
            for (Map.Entry<?, ?> e : map.entrySet()) {
                // A null value is stored as an empty string.
                out.put(String.valueOf(e.getKey()), e.getValue() == null ? "" : String.valueOf(e.getValue()));
            }
        }
        return out;
    }
}
