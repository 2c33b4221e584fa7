/*
 * Registers the native RecyclerView component, a pull-to-refresh wrapper around a recycler, and
 * adapts React Native's view-group contract to it. Props are forwarded to the view. Adding,
 * counting, looking up and removing children are sent to the wrapper's own child and data methods.
 * JS can send five named commands, which getCommandsMap maps to ids and receiveCommand dispatches
 * by id, and the view can emit four direct events back to JS.
 */
package com.ximalaya.reactnative.modules.viewmanagers;

import android.view.View;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.ximalaya.reactnative.widgets.recyclerview.PullToRefreshReactRecyclerView;

import java.util.Map;

import javax.annotation.Nullable;

public class ReactRecyclerViewManager extends ViewGroupManager<PullToRefreshReactRecyclerView> {

	private static final String NAME = "RecyclerView";

	private static final String COMMAND_ADD = "insertItems";
	private static final String COMMAND_EDIT = "editItem";
	private static final String COMMAND_DELETE = "removeItems";
	private static final String COMMAND_STOP_REFRESH = "stopRefresh";
	private static final String COMMAND_SCROLL_POSITION_WITH_OFFSET = "scrollPositionWithOffset";

	private static final int COMMAND_ID_ADD = 0x01;
	private static final int COMMAND_ID_EDIT = 0x02;
	private static final int COMMAND_ID_DELETE = 0x03;
	private static final int COMMAND_ID_STOP_REFRESH = 0x04;
	private static final int COMMAND_ID_SCROLL_POSITION_OFFSET = 0x05;

	@Override
	protected PullToRefreshReactRecyclerView createViewInstance(final ThemedReactContext reactContext) {
		// The adapter is attached here, before any prop is applied. Pulling starts as DISABLED and
		// stays so until enablePullToRefresh is set to true.
		final PullToRefreshReactRecyclerView view = new PullToRefreshReactRecyclerView(reactContext);
		view.setAdapter(view.getRecyclerView().createAdapter());
		view.setMode(PullToRefreshBase.Mode.DISABLED);
		return view;
	}

	@Override
	public void addView(PullToRefreshReactRecyclerView parent, View child, int index) {
		// The index is dropped, so the order of children is left to addChildView.
		parent.addChildView(child);
	}

	@ReactProp(name = "data")
	public void setData(PullToRefreshReactRecyclerView view, ReadableArray data) {
		view.setData(data);
	}

	@ReactProp(name = "cacheSize")
	public void setCacheSize(PullToRefreshReactRecyclerView view, int cacheSize) {
		view.setCacheSize(cacheSize);
	}

	@ReactProp(name = "typeKey")
	public void setTypeKey(PullToRefreshReactRecyclerView view, String typeKey) {
		view.setTypeKey(typeKey);
	}

	@ReactProp(name = "enablePullToRefresh")
	public void enablePullToRefresh(PullToRefreshReactRecyclerView view, boolean enable) {
		// true maps to PULL_FROM_START and false back to DISABLED; props cannot reach any other
		// mode.
		view.setMode(enable ? PullToRefreshBase.Mode.PULL_FROM_START : PullToRefreshBase.Mode.DISABLED);
	}

	@ReactProp(name = "canScrollVertically")
	public void canScrollVertically(PullToRefreshReactRecyclerView view, boolean canScrollVertically) {
		view.setCanScrollVertically(canScrollVertically);
	}

	/**
	 * The defaultInt is used when the prop is unset or cleared, and it must match the fallback in
	 * the props setter.
	 */
	@ReactProp(defaultInt = -7829368, customType = "Color", name = "refreshingColor")
	public void refreshingColor(PullToRefreshReactRecyclerView view, int color) {
		view.setRefreshingColor(color);
	}

	@ReactProp(name = "pullLabel")
	public void setPullLabel(PullToRefreshReactRecyclerView view, String pullLabel) {
		view.setPullLabel(pullLabel);
	}

	@ReactProp(name = "releaseLabel")
	public void setReleaseLabel(PullToRefreshReactRecyclerView view, String releaseLabel) {
		view.setReleaseLabel(releaseLabel);
	}

	@ReactProp(name = "refreshingLabel")
	public void setRefreshingLabel(PullToRefreshReactRecyclerView view, String refreshingLabel) {
		view.setRefreshingLabel(refreshingLabel);
	}

	@ReactProp(name = "showRefreshText")
	public void setShowRefreshText(PullToRefreshReactRecyclerView view, boolean showRefreshText) {
		view.setShowRefreshText(showRefreshText);
	}

	/**
	 * Count, lookup and remove-all go through the wrapper's own methods instead of the standard
	 * ViewGroup child list, which matches addView's use of addChildView.
	 */
	@Override
	public int getChildCount(PullToRefreshReactRecyclerView parent) {
		return parent.getRecyclerViewChildCount();
	}

	@Override
	public void removeAllViews(PullToRefreshReactRecyclerView parent) {
		// Removing all children clears the data instead of detaching views one by one.
		parent.clearData();
	}

	@Override
	public View getChildAt(PullToRefreshReactRecyclerView parent, int index) {
		return parent.getChildView(index);
	}

	@Nullable
	@Override
	public Map<String, Integer> getCommandsMap() {
		// Ids 1 to 5 are the values receiveCommand switches on, so a name added here needs a
		// matching case there.
		return MapBuilder.of(
				COMMAND_ADD, COMMAND_ID_ADD,
				COMMAND_EDIT, COMMAND_ID_EDIT,
				COMMAND_DELETE, COMMAND_ID_DELETE,
				COMMAND_STOP_REFRESH, COMMAND_ID_STOP_REFRESH,
				COMMAND_SCROLL_POSITION_WITH_OFFSET, COMMAND_ID_SCROLL_POSITION_OFFSET
		);
	}

	@Nullable
	@Override
	public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
		// Each registration name equals its event name, so the JS handler props are onScrollStop,
		// onFooterShow, onRefreshStart and onScrolling.
		return MapBuilder.<String, Object>builder()
				.put("onScrollStop", MapBuilder.of("registrationName", "onScrollStop"))
				.put("onFooterShow", MapBuilder.of("registrationName", "onFooterShow"))
				.put("onRefreshStart", MapBuilder.of("registrationName", "onRefreshStart"))
				.put("onScrolling", MapBuilder.of("registrationName", "onScrolling"))
				.build();
	}

	@Override
	public void receiveCommand(PullToRefreshReactRecyclerView root, int commandId, @Nullable ReadableArray args) {
		// Argument layouts: insertItems takes an index and an array of items, editItem an index
		// and a map, removeItems two ints, scrollPositionWithOffset a position and an offset, and
		// stopRefresh nothing. Unknown ids do nothing.
		switch (commandId) {
			case COMMAND_ID_ADD:
				root.insertData(args.getInt(0), args.getArray(1));
				break;
			case COMMAND_ID_EDIT:
				root.updateItem(args.getInt(0), args.getMap(1));
				break;
			case COMMAND_ID_DELETE:
				root.removeItems(args.getInt(0), args.getInt(1));
				break;
			case COMMAND_ID_STOP_REFRESH:
				root.stopRefresh();
				break;
			case COMMAND_ID_SCROLL_POSITION_OFFSET:
				root.scrollToPosition(args.getInt(0), args.getInt(1));
				break;
		}
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public boolean needsCustomLayoutForChildren() {
		// Returning true tells React Native not to lay out this view's children itself, which
		// leaves their placement to the recycler.
		return true;
	}

}
