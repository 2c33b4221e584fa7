package com.ximalaya.ting.android.configurecenter.model;

import java.util.ArrayList;
import java.util.List;

/** A config group: its version and items. */
public class Group {
    public int version;
    public List<Item> items = new ArrayList<>();
}
