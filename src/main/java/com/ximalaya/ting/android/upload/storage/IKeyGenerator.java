/*
 * Maps a given key and a file to a derived string key.
 */
package com.ximalaya.ting.android.upload.storage;

import java.io.File;

public interface IKeyGenerator {
    String gen(String key, File file);
}
