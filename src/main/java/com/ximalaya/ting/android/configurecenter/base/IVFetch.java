/*
 * Reads one config Item's value as a chosen type. update hands in the item, and the typed getters
 * then read from it. Every method declares Exception, which covers CastException for a value that
 * is not of the asked type.
 */
package com.ximalaya.ting.android.configurecenter.base;

import com.ximalaya.ting.android.configurecenter.model.Item;

import java.util.List;
import java.util.Map;

/** Typed reads of a config item's value. */
public interface IVFetch {
    void update(Item item) throws Exception;

    boolean getBool(boolean defaultValue) throws Exception;

    int getInt(int defaultValue) throws Exception;

    float getFloat(float defaultValue) throws Exception;

    String getString(String defaultValue) throws Exception;

    Enum getEnum() throws Exception;

    List getList() throws Exception;

    Map getMap() throws Exception;

    String getJson() throws Exception;

    boolean getBool() throws Exception;

    int getInt() throws Exception;

    float getFloat() throws Exception;

    String getString() throws Exception;
}
