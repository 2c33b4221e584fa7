/*
 * Pairs a fragment created by an IFragmentFactory with the tag that ContainerActivity uses as its
 * back-stack name.
 */
package com.ximalaya.ting.android.mountains.pages.container;

import androidx.fragment.app.Fragment;

public class FragmentHolder {
    private Fragment mFragment;
    private String tag;

    public FragmentHolder(Fragment fragment, String tag) {
        mFragment = fragment;
        this.tag = tag;
    }

    public Fragment getFragment() {
        return mFragment;
    }

    public String getTag() {
        return tag;
    }
}
