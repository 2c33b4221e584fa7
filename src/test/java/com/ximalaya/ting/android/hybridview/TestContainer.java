/*
 * Hosts a HybridView for tests without a title bar. open() builds a FragmentActivity under
 * Robolectric and adds the fragment to the content frame, and onCreateView creates the HybridView
 * and attaches it with the fragment in both argument positions. The container callbacks are stubs:
 * back only counts calls, page starts go straight to startActivity, close finishes the activity,
 * and lifecycle listeners are kept in a set.
 */
package com.ximalaya.ting.android.hybridview;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ximalaya.ting.android.hybridview.view.TitleViewInterface;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.util.HashSet;
import java.util.Set;

/**
 * A bare host page for the library's tests: a fragment holding a HybridView, without title bar.
 */
public class TestContainer extends Fragment implements HybridContainerHelper.ContainerEventHandler {
    /**
     * A HashSet, so a listener registered twice is held once; getLifeCycleListeners hands out this
     * same set, not a copy.
     */
    final Set<IlifeCycleListener> listeners = new HashSet<>();
    HybridView hybridView;
    /**
     * Counts back calls, including those routed through backWithPageKey; back always answers true.
     */
    int backs;

    /**
     * commitNow runs the transaction synchronously, so onCreateView has already run and hybridView
     * is set when this returns.
     */
    static TestContainer open() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        TestContainer container = new TestContainer();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, container).commitNow();
        return container;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        hybridView = new HybridView(getActivity());
        hybridView.attach(this, this);
        return hybridView;
    }

    @Override public void postMessage(String msg) { }
    @Override public void jsReadyEvent(boolean first) { }
    @Override public void onHybridActionAsyncCall(String action, JSONObject params, HybridContainerHelper.AsyncCallback callback) { }
    @Override public NativeResponse onHybridActionCall(String action, JSONObject params) { return null; }
    @Override public NativeResponse startPage(Intent intent) { startActivity(intent); return NativeResponse.success(); }
    /**
     * Starts the intent like startPage; the callback is not invoked here.
     */
    @Override public void startPageForResult(Intent intent, IhybridContainer.PageCallback callback) { startActivity(intent); }
    @Override public boolean back(boolean confirm) { backs++; return true; }
    @Override public boolean backWithPageKey(boolean confirm, String pageKey) { return back(confirm); }
    @Override public void close() { getActivity().finish(); }
    @Override public TitleViewInterface getTitleView() { return null; }
    /**
     * The fragment's root view is the HybridView returned by onCreateView; before that view
     * exists, getView() gives null.
     */
    @Override public View getContentView() { return getView(); }
    @Override public void registerLifeCycleListener(IlifeCycleListener listener) { listeners.add(listener); }
    @Override public void removeLifeCycleListener(IlifeCycleListener listener) { listeners.remove(listener); }
    @Override public Set<IlifeCycleListener> getLifeCycleListeners() { return listeners; }
}
