package com.ximalaya.ting.android.xmtrace.utils;

import java.util.LinkedList;

/** A list that keeps only its newest {@code capacity} entries. */
public class FixSizeLinkedList extends LinkedList<Object> {
    private final int capacity;

    public FixSizeLinkedList(int capacity) {
        this.capacity = capacity;
    }

    @Override
    public boolean add(Object o) {
        while (size() >= capacity && size() > 0) {
            removeFirst();
        }
        return super.add(o);
    }
}
