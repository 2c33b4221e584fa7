/*
 * Adapts a list of React Native data maps to a RecyclerView whose rows use prebuilt, pooled item
 * views instead of inflated ones. A row's view type comes from walking a dot-separated key path
 * into its map and hashing the value found there. Header and footer rows exist only while a pool
 * is registered under the reserved keys. The pool array and data list are shared by reference with
 * the owning view.
 */
package com.ximalaya.reactnative.widgets.recyclerview;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;
import com.ximalaya.reactnative.widgets.recyclerview.models.BindingModel;

import java.util.ArrayList;

public class ItemAdapter extends RecyclerView.Adapter {

    /**
     * Segments of the dotted type key, so "meta.kind" becomes ["meta", "kind"]. While this is
     * null, every data row has view type 0.
     */
    private String[] typeKeyPath;
    private SparseArray<ItemViewPool> viewPools;
    private ArrayList<ReadableMap> data;
    /**
     * Kind of the type value, learned from the first row inspected and then reused for every later
     * row. All rows are therefore expected to carry the same kind at the key path.
     */
    private BindingModel.BindingDataType dataType = BindingModel.BindingDataType.UNKNOWN;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItemViewHolder((ItemViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    public ItemAdapter(SparseArray<ItemViewPool> viewPools, ArrayList<ReadableMap> data) {
        this.viewPools = viewPools;
        this.data = data;
    }

    public void setTypeKeyPath(String keys) {
        // The dot is escaped because split takes a regular expression.
        typeKeyPath = keys.split("\\.");
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0 && hasHeader()) {
            return ReactRecyclerView.HEADER_KEY;
        } else if (position == getItemCount() - 1 && hasFooter()) {
            return ReactRecyclerView.FOOTER_KEY;
        }

        if (typeKeyPath == null)
            return 0;

        // Adapter positions include the header, so with a header position 1 maps to data index 0.
        if (hasHeader()) {
            position --;
        }
        // the view type is the hash of the value found at the type key path
        ReadableMap src = data.get(position);
        int length = typeKeyPath.length;
        // Descend through all but the last segment; the last segment names the field that holds
        // the type.
        for (int i = 0; i < length - 1; i++) {
            src = src.getMap(typeKeyPath[i]);
        }

        String key = typeKeyPath[length - 1];
        if (!src.hasKey(key))
            throw new RuntimeException("cannot find type of data: " + typeKeyPath);

        // Once the kind is known, the value is read directly. An int 3 hashes as the string "3",
        // so it matches an item view whose type string is "3" in the owning view's pools.
        switch (dataType) {
            case INT:
                return String.valueOf(src.getInt(key)).hashCode();
            case DOUBLE:
                return String.valueOf(src.getDouble(key)).hashCode();
            case BOOLEAN:
                return String.valueOf(src.getBoolean(key)).hashCode();
            case STRING:
                return src.getString(key).hashCode();
            case UNKNOWN:
                default:
                break;
        }

        ReadableType t = src.getType(key);
        if (t == ReadableType.String) {
            dataType = BindingModel.BindingDataType.STRING;
            return src.getString(key).hashCode();
        } else if (t == ReadableType.Boolean) {
            dataType = BindingModel.BindingDataType.BOOLEAN;
            return String.valueOf(src.getBoolean(key)).hashCode();
        } else if (t == ReadableType.Number) {
            // A Number is first read as an int; if that read throws, the kind becomes DOUBLE, and
            // 1.5 would hash as "1.5".
            try {
                dataType = BindingModel.BindingDataType.INT;
                return String.valueOf(src.getInt(key)).hashCode();
            } catch (Exception e) {
                dataType = BindingModel.BindingDataType.DOUBLE;
                return String.valueOf(src.getDouble(key)).hashCode();
            }
        } else
            throw new RuntimeException("cannot find type of data: " + typeKeyPath);
    }

    /**
     * Returns a view from the pool registered for viewType. It returns null when there is no such
     * pool or when every view in it already has a parent.
     */
    public ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        ItemViewPool pool = viewPools.get(viewType);
        ReactRecyclerItemView view = pool == null ? null : pool.acquire();

        return view == null ? null : new ItemViewHolder(view);
    }

    public void bindItemViewHolder(ItemViewHolder holder, int position) {
        // The type is recomputed here to tell header and footer rows, which are bound with null,
        // apart from data rows.
        int itemViewType = getItemViewType(position);
        if (itemViewType != ReactRecyclerView.HEADER_KEY && itemViewType != ReactRecyclerView.FOOTER_KEY) {
            View view = holder.itemView;
            if (hasHeader()) {
                position --;
            }
            if (view instanceof ReactRecyclerItemView) {
                ((ReactRecyclerItemView) view).setIndex(position);
                holder.bind(data.get(position));
            }
        } else {
            holder.bind(null);
        }
    }

    @Override
    public int getItemCount() {
        // Data rows plus one each for a header and a footer when present.
        int count = data.size();
        if (hasHeader()) {
            count += 1;
        }
        if (hasFooter()) {
            count += 1;
        }
        return count;
    }

    private boolean hasHeader() {
        return viewPools.get(ReactRecyclerView.HEADER_KEY) != null;
    }

    private boolean hasFooter() {
        return viewPools.get(ReactRecyclerView.FOOTER_KEY) != null;
    }

}
