/*
 * A Set stored as the keys of a ConcurrentHashMap, each mapped to one shared marker object. add
 * reports whether the element was new, and iteration is weakly consistent instead of failing on
 * concurrent changes. Null elements are rejected by the map.
 */
package com.ximalaya.ting.httpclient;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 线程安全增强
 */
public class ConcurrentSet<E> extends AbstractSet<E> implements Set<E> {

    private static final Object PRESENT = new Object();
    private ConcurrentHashMap<E, Object> map;

    public ConcurrentSet() {
        map = new ConcurrentHashMap<E, Object>();
    }

    public ConcurrentSet(Collection<? extends E> c) {
        // Sizes the map for the 0.75 load factor with a floor of 16. For example, 30 elements give
        // an initial capacity of 41.
        map = new ConcurrentHashMap<E, Object>(Math.max((int) (c.size() / 0.75f) + 1, 16));
        addAll(c);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    @Override
    public int size() {
        return map.size();
    }

    @Override
    public boolean isEmpty() {
        return map.isEmpty();
    }

    @Override
    public boolean contains(Object o) {
        return map.containsKey(o);
    }

    @Override
    public Iterator<E> iterator() {
        return ((AbstractMap<E, Object>) map).keySet().iterator();
    }

    @Override
    public boolean add(E e) {
        return map.put(e, PRESENT) == null;
    }

    @Override
    public boolean remove(Object o) {
        return map.remove(o) != null;
    }

    @Override
    public void clear() {
        map.clear();
    }

    public ConcurrentSet<E> copy() {
        return new ConcurrentSet<>(this);
    }
}
