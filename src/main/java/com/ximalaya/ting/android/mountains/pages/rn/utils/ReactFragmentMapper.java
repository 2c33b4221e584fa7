/*
 * A process-wide registry linking each XMReactView to the ReactFragment that hosts it, so code
 * holding only the view can find its fragment. The holder-class singleton owns one unsynchronized
 * HashMap, and entries stay until removeFragment is called.
 */
package com.ximalaya.ting.android.mountains.pages.rn.utils;

import com.ximalaya.reactnative.widgets.XMReactView;
import com.ximalaya.ting.android.mountains.pages.rn.ReactFragment;

import java.util.HashMap;

public class ReactFragmentMapper {
    private static class SingleTonHolder {
        private static final ReactFragmentMapper INSTANCE = new ReactFragmentMapper();
    }

    public static ReactFragmentMapper getInstance() {
        return SingleTonHolder.INSTANCE;
    }

    private HashMap<XMReactView, ReactFragment> fragmentMapper = new HashMap<>();

    private ReactFragmentMapper() {
    }

    public void addFragment(XMReactView xmReactView, ReactFragment fragment) {
        // A second add for the same view replaces the earlier fragment.
        fragmentMapper.put(xmReactView, fragment);
    }

    public void removeFragment(XMReactView xmReactView) {
        fragmentMapper.remove(xmReactView);
    }

    public ReactFragment getFragment(XMReactView xmReactView) {
        return fragmentMapper.get(xmReactView);
    }
}
