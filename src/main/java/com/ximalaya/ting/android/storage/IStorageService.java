package com.ximalaya.ting.android.storage;

import android.content.SharedPreferences;

/**
 * Local storage: the DAO of a database entity and named preferences.
 */
public interface IStorageService {
    <T> T getDaoByClass(Class<?> clz);

    SharedPreferences sharedPreferences(String preName);
}
