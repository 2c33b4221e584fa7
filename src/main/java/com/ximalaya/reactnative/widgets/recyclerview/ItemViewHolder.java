/*
 * Wraps a pooled ReactRecyclerItemView and forwards each row's data map to it for binding.
 */
package com.ximalaya.reactnative.widgets.recyclerview;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.react.bridge.ReadableMap;

public class ItemViewHolder extends RecyclerView.ViewHolder {

    public ItemViewHolder(ReactRecyclerItemView itemView) {
        super(itemView);
    }

    public void bind(ReadableMap data) {
        ((ReactRecyclerItemView) itemView).bindData(data);
    }

}
