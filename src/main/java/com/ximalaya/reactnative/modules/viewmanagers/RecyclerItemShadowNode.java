package com.ximalaya.reactnative.modules.viewmanagers;

import android.os.Looper;

import com.facebook.react.uimanager.LayoutShadowNode;

/**
 * A shadow node whose update reporting can be gated by setUpdateAllowed. Until that method is
 * called, it behaves like a plain LayoutShadowNode.
 */
public class RecyclerItemShadowNode extends LayoutShadowNode {

	/**
	 * A null value means the flag was never set.
	 */
	private Boolean updateAllowed = null;

	@Override
	public boolean hasUpdates() {
		// Once the flag is set, updates are reported only when allowed and on the main thread
		if (updateAllowed != null) {
			return updateAllowed && (Looper.getMainLooper() == Looper.myLooper()) && super.hasUpdates();
		}
		return super.hasUpdates();
	}

	public void setUpdateAllowed(boolean updateAllowed) {
		this.updateAllowed = updateAllowed;
	}
}
