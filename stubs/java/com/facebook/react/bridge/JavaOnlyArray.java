/* Stand-in for React Native's pure-Java array: every array the stand-in bridge hands around is one. */
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

public class JavaOnlyArray implements WritableArray {
    private final List<Object> backingList = new ArrayList<>();

    public static JavaOnlyArray from(List<?> list) {
        JavaOnlyArray result = new JavaOnlyArray();
        for (Object value : list) {
            result.backingList.add(JavaOnlyMap.wrap(value));
        }
        return result;
    }

    public static JavaOnlyArray of(Object... values) {
        return from(java.util.Arrays.asList(values));
    }

    @Override public int size() { return backingList.size(); }
    @Override public boolean isNull(int index) { return backingList.get(index) == null; }
    @Override public boolean getBoolean(int index) { return (Boolean) backingList.get(index); }
    @Override public double getDouble(int index) { return ((Number) backingList.get(index)).doubleValue(); }
    @Override public int getInt(int index) { return ((Number) backingList.get(index)).intValue(); }
    @Override public String getString(int index) { return (String) backingList.get(index); }
    @Override public ReadableArray getArray(int index) { return (ReadableArray) backingList.get(index); }
    @Override public ReadableMap getMap(int index) { return (ReadableMap) backingList.get(index); }
    @Override public ReadableType getType(int index) { return JavaOnlyMap.typeOf(backingList.get(index)); }

    @Override
    public ArrayList<Object> toArrayList() {
        ArrayList<Object> result = new ArrayList<>();
        for (Object value : backingList) {
            result.add(JavaOnlyMap.unwrap(value));
        }
        return result;
    }

    @Override public void pushNull() { backingList.add(null); }
    @Override public void pushBoolean(boolean value) { backingList.add(value); }
    @Override public void pushDouble(double value) { backingList.add(value); }
    @Override public void pushInt(int value) { backingList.add((double) value); }
    @Override public void pushString(String value) { backingList.add(value); }
    @Override public void pushArray(WritableArray array) { backingList.add(array); }
    @Override public void pushMap(WritableMap map) { backingList.add(map); }

    @Override
    public boolean equals(Object o) {
        return o instanceof JavaOnlyArray && backingList.equals(((JavaOnlyArray) o).backingList);
    }

    @Override
    public int hashCode() {
        return backingList.hashCode();
    }

    @Override
    public String toString() {
        return backingList.toString();
    }
}
