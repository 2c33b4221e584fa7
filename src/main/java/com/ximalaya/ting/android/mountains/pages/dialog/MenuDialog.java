/*
 * A Dialog that shows a title and a ListView of strings, using layouts from getLayoutId and
 * getListItemLayoutId, which subclasses can override. onCreate builds the views and an adapter
 * that reads mSelections on every call. Setters store their value and refresh the list only once
 * the adapter exists. The click listener is attached in show, after super.show has run onCreate,
 * because mListView is null until then.
 */
package com.ximalaya.ting.android.mountains.pages.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.ximalaya.qunfeng.R;

import java.util.Arrays;
import java.util.List;

public class MenuDialog extends Dialog implements IMenuTask.IMenuView {
    protected ListView mListView;
    protected String mTitle = "请选择需要的操作";
    private TextView mTitleView;
    protected MenuAdapter mAdapter;
    private List<String> mSelections;
    /**
     * -1 means no row shows the new-feature icon, since row positions start at 0.
     */
    protected int mPosition2showNewIcon = -1;
    /**
     * Set only by the Activity constructors; getView inflates every row from it.
     */
    private Activity mContext;
    private AdapterView.OnItemClickListener mListener;
    /**
     * Null keeps the title color from the layout.
     */
    private Integer mTitleColor;


    public MenuDialog(@NonNull Context context) {
        super(context);
    }

    /**
     * The list is stored as given, so setSelection writes into the caller's list.
     */
    public MenuDialog(Activity context, String title, List<String> selections, AdapterView.OnItemClickListener itemClick) {
        super(context, R.style.menuDialog);
        this.mContext = context;
        this.mTitle = title;
        this.mSelections = selections;
        this.mListener = itemClick;
    }

    public MenuDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    public MenuDialog(Activity context, String title, int selectionsArrayId, AdapterView.OnItemClickListener itemClick) {
        // Arrays.asList gives a fixed-size list backed by the array; set works on it, so
        // setSelection still works.
        this(context, title, Arrays.asList(context.getResources().getStringArray(selectionsArrayId)), itemClick);
    }

    public MenuDialog(Activity context, int titleId, int selectionsArrayId, AdapterView.OnItemClickListener itemClick) {
        this(context, context.getResources().getString(titleId), Arrays.asList(context.getResources().getStringArray(selectionsArrayId)), itemClick);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this order is required.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getLayoutId());
        mListView = findViewById(R.id.listview);
        mTitleView = findViewById(R.id.title_tv);
        mTitleView.setText(mTitle);
        if (mTitleColor != null) {
            mTitleView.setTextColor(mTitleColor);
        }
        // MenuAdapter is abstract but declares no abstract methods, so an empty anonymous subclass
        // is enough to create it.
        mAdapter = new MenuAdapter() {
        };
        mListView.setAdapter(mAdapter);
    }


    @Override
    public void setHeaderTitle(String title) {
        // Only stores the title; after onCreate the title view is not updated, so this takes
        // effect only before the first show.
        mTitle = title;
    }


    @Override
    public void setTitleColor(int color) {
        // Before onCreate the title view does not exist, so the color is applied in onCreate.
        mTitleColor = color;
        if (mTitleView != null) {
            mTitleView.setTextColor(color);
        }
    }

    /**
     * For example, showListNewIcon(2) shows the icon on the third row and hides it on every other
     * row; -1 hides it on all rows.
     */
    public void showListNewIcon(int position) {
        mPosition2showNewIcon = position;
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void show() {
        super.show();
        mListView.setOnItemClickListener(mListener);
    }

    /**
     * @return 默认布局
     * 获取到dialog默认弹出布局 ,子类可以覆盖
     */
    public int getLayoutId() {
        return R.layout.dialog_menu;
    }

    /**
     * @return 获取到listItem 内容布局
     */
    public int getListItemLayoutId() {
        return R.layout.list_item_menu_dialog_item;
    }

    /**
     * dialog内容变更
     */
    public void setSelections(List<String> selections) {
        // The adapter reads this field on each call, so replacing the reference and notifying is
        // enough to redraw.
        this.mSelections = selections;
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    public List<String> getSelections() {
        return mSelections;
    }

    /**
     * 条目点击监听
     */
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        this.mListener = listener;
    }

    /**
     * 指定下标修改数据
     */
    public void setSelection(int index, String selection) {
        // Indices outside the list, or a null list, are ignored without any error.
        if (mSelections != null && index >= 0 && index < mSelections.size()) {
            mSelections.set(index, selection);
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    public abstract class MenuAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mSelections.size();
        }

        @Override
        public Object getItem(int position) {
            return mSelections.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses recycled rows through the ViewHolder kept in the view's tag; the icon is set
            // visible or gone on every call because a recycled row keeps its previous state.
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(getListItemLayoutId(), null);
                holder = new ViewHolder();
                convertView.setTag(holder);
                holder.title = convertView.findViewById(R.id.group_item);
                holder.icon = convertView.findViewById(R.id.new_feature);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.title.setText(mSelections.get(position));
            if (position == mPosition2showNewIcon) {
                holder.icon.setVisibility(View.VISIBLE);
            } else {
                holder.icon.setVisibility(View.GONE);
            }
            return convertView;
        }

        public class ViewHolder {
            public TextView title;
            public ImageView icon;
        }
    }
}
