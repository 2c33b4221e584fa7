package com.ximalaya.ting.android.configurecenter.model;

import java.util.Map;

/** What an A/B plan does: its payload overrides config items, keyed "group&item". */
public class Action {
    public Map<String, String> payload;

    @Override
    public String toString() {
        return "payload=" + payload;
    }
}
