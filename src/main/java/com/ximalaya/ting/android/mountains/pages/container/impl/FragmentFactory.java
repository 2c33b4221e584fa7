/*
 * Turns an Intent whose data URI uses the qting scheme into a FragmentHolder. The URI host picks a
 * React fragment (rn) or a hybrid web fragment (web), and a missing URI, any other scheme or any
 * other host yields null. Before choosing, createFragment copies the URI's query parameters into
 * the intent's extras, so both builders read them as ordinary extras.
 */
package com.ximalaya.ting.android.mountains.pages.container.impl;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.ximalaya.ting.android.mountains.pages.container.FragmentHolder;
import com.ximalaya.ting.android.mountains.pages.container.IFragmentFactory;
import com.ximalaya.ting.android.mountains.pages.hybrid.HybridFragment;
import com.ximalaya.ting.android.mountains.pages.rn.ReactFragment;

import java.util.Set;

public class FragmentFactory implements IFragmentFactory {

    @Override
    public FragmentHolder createFragment(Intent intent) {
        // This runs even when the URI is rejected afterwards, and it changes the caller's Intent
        // in place.
        parseIntent(intent);

        Uri uri = intent.getData();
        if (uri == null) {
            return null;
        }

        String scheme = uri.getScheme();
        String host = uri.getHost();

        if (!"qting".equals(scheme) || host == null) {
            return null;
        }

        switch (host) {
            case "rn":
                return createRNFragment(intent);
            case "web":
                return createWebFragment(intent);
        }

        return null;
    }

    private FragmentHolder createRNFragment(Intent intent) {
        String bundle = intent.getStringExtra("bundle");
        ReactFragment fragment = new ReactFragment();
        Bundle data = new Bundle();
        data.putString("bundle", bundle);
        data.putBundle("data", intent.getExtras());
        fragment.setArguments(data);
        return new FragmentHolder(fragment, getRnFragmentTag(bundle));
    }

    private FragmentHolder createWebFragment(Intent intent) {
        HybridFragment fragment = new HybridFragment();
        fragment.setArguments(intent.getExtras());
        return new FragmentHolder(fragment, null);
    }

    private void parseIntent(Intent intent) {
        Uri uri = intent.getData();
        // getQueryParameterNames throws on opaque URIs, hence the hierarchy check; a query
        // parameter overwrites any existing extra with the same name.
        if (uri != null && uri.isHierarchical()) {
            Set<String> paramsNames = uri.getQueryParameterNames();
            if (paramsNames != null && paramsNames.size() > 0) {
                Bundle extras = intent.getExtras();
                if (extras == null) {
                    extras = new Bundle();
                }
                for (String paramName : paramsNames) {
                    extras.putString(paramName, uri.getQueryParameter(paramName));
                }
                intent.putExtras(extras);
            }
        }
    }

    private String getRnFragmentTag(String bundleName) {
        return String.format("rn$$%1$s", bundleName);
    }
}
