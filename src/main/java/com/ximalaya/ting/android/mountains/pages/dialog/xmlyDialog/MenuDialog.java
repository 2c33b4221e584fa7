/*
 * A dialog that shows a title and a list of string options, built from a list or a string-array
 * resource. onCreate inflates the layout and attaches a MenuAdapter, and show then installs the
 * item click listener. The adapter reads the dialog's fields directly: mSelections, mDrawableType
 * and mPosition2showNewIcon. The mutators therefore only change a field and call
 * notifyDataSetChanged. ExtraCallback lets a caller adjust each row after the default binding.
 */
package com.ximalaya.ting.android.mountains.pages.dialog.xmlyDialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ximalaya.commonaspectj.LayoutInflaterAgent;
import com.ximalaya.qunfeng.R;
import com.ximalaya.ting.android.mountains.utils.BaseUtil;

import java.util.ArrayList;
import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

public class MenuDialog extends XmBaseDialog {
    public static final int TYPE_NEW   = 0;
    public static final int TYPE_WIFI  = 1;
    /**
     * Read only when a row view is first inflated, so a change after rows exist does not reach
     * recycled rows.
     */
    protected           int mDrawableType = TYPE_NEW;
    /**
     * When true, onCreate fixes the content container's width at 350dp.
     */
    protected           boolean isPad = false;

    protected Activity mContext;
    protected List<String> mSelections;
    /**
     * Read only in onCreate, so setHeaderTitle must be called before the dialog is first shown.
     */
    protected String           mTitle = "请选择需要的操作";
    /**
     * Installed on the list only inside show(), so a later setOnItemClickListener takes effect at
     * the next show.
     */
    private   AdapterView.OnItemClickListener mListener;
    protected ListView         mListView;
    protected MenuAdapter      mAdapter;
    private   TextView         mTitleView;
    /**
     * -1 matches no row, because list positions start at 0, so by default no row shows the icon.
     */
    protected int mPosition2showNewIcon = -1;

    protected ExtraCallback mCallback;
    public interface ExtraCallback {
        void execute(String title, ViewHolder holder);
    }
    public MenuDialog(Activity context, List<String> selections, boolean isPad, AdapterView.OnItemClickListener onClick, ExtraCallback extra) {
        super(context, R.style.menuDialog);
        mContext = context;
        mSelections = selections;
        mListener = onClick;
        mCallback = extra;
        this.isPad = isPad;
    }


    public MenuDialog(Activity context, List<String> selections, boolean isPad, AdapterView.OnItemClickListener onClick) {
        this(context, selections, isPad, onClick, null);

    }

    public MenuDialog(Activity context, List<String> selections, boolean isPad) {
        this(context, selections, isPad, null);
    }

    public MenuDialog(Activity context, List<String> selections) {
        this(context, selections, false);
    }

    public MenuDialog(Activity context, int resArray, boolean isPad, AdapterView.OnItemClickListener onClick, ExtraCallback extra) {
        this(context, getTitles(context, resArray), isPad, onClick, extra);
    }

    public MenuDialog(Activity context, int resArray, boolean isPad, AdapterView.OnItemClickListener onClick) {
        this(context, getTitles(context, resArray), isPad, onClick, null);
    }

    public MenuDialog(Activity context, int resArray, AdapterView.OnItemClickListener onClick, ExtraCallback extra) {
        this(context, getTitles(context, resArray), false, onClick, extra);
    }

    public MenuDialog(Activity context, int resArray, AdapterView.OnItemClickListener onClick) {
        this(context, getTitles(context, resArray), false, onClick, null);
    }

    public MenuDialog(Activity context, int resArray) {
        this(context, getTitles(context, resArray), false, null, null);
    }

    /**
     * Resolves the array through the application context and copies each CharSequence into a new
     * modifiable list of Strings.
     */
    private static List<String> getTitles(Context context, int resArray) {
        List<String> titles = new ArrayList<>();
        CharSequence[] temps = context.getApplicationContext().getResources().getTextArray(resArray);
        for (CharSequence temp : temps) {
            titles.add(temp.toString());
        }

        return titles;
    }

    public MenuDialog(Activity context, List<String> selections, boolean isPad, AdapterView.OnItemClickListener onClick, int drawableType) {
        this(context, selections, isPad, onClick, null);
        // Applied after delegation so it overrides the default TYPE_NEW before any row is
        // inflated.
        setDrawable(drawableType);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getLayoutId());
        if (isPad) {
            LinearLayout layout = findViewById(R.id.context_ll);
            ViewGroup.LayoutParams params = layout.getLayoutParams();
            params.width = BaseUtil.dp2px(getContext(), 350);
            layout.setLayoutParams(params);
        }
        mListView = findViewById(R.id.listview);
        mTitleView = findViewById(R.id.title_tv);
        mTitleView.setText(mTitle);

        // The anonymous subclass routes each row to mCallback after default binding; with no
        // callback the rows stay unchanged.
        mAdapter = new MenuAdapter() {
            @Override
            public void refreshExtra(String text, ViewHolder holder) {
                if (mCallback != null) {
                    mCallback.execute(text, holder);
                }
            }
        };
        mListView.setAdapter(mAdapter);
    }

    public void setHeaderTitle(String title) {
        mTitle = title;
    }

    public void setSelections(List<String> selections) {
        // Only the reference is swapped; the adapter calls size() and get() on this list, so it
        // must not be null while the dialog is shown.
        mSelections = selections;
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    public List<String> getSelections() {
        return mSelections;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClick) {
        mListener = onItemClick;
    }

    public void setSelection(int position, String newTitle) {
        if (mSelections == null || position < 0 || position >= mSelections.size()) {
            return;
        }
        // Writes into the caller's list in place, so that list must support set().
        mSelections.set(position, newTitle);
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    public void setDrawable(int drawable) {
        mDrawableType = drawable;
    }

    /**
     * @param position 显示new 图标的position
     */
    public void showListNewIcon(int position) {
        // Only one position can carry the icon; passing -1 hides it on every row.
        mPosition2showNewIcon = position;
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void show() {
        super.show();
        // super.show() runs onCreate on the first show, which creates mListView before this line
        // uses it.
        mListView.setOnItemClickListener(mListener);
    }

    public int getPositionShowNewIcon() {
        return mPosition2showNewIcon;
    }

    public void setTitleColor(int color){
        // mTitleView exists only after onCreate, so call this after the first show.
        mTitleView.setTextColor(color);
    }

    /**
     * Cached in each row view's tag so recycled rows skip findViewById.
     */
    public class ViewHolder {
        public TextView title;
        public ImageView icon;
    }

    public abstract class MenuAdapter extends BaseAdapter {
        /**
         * Static description of the LayoutInflater.inflate(int, ViewGroup) call, which the join
         * point built in getView refers to.
         */
        private static JoinPoint.StaticPart ajc$tjp_0 = null;

        static {
            ajc$preClinit();
        }

        private static void ajc$preClinit() {
            Factory factory = new Factory("MenuDialog.java", MenuAdapter.class);
            ajc$tjp_0 = factory.makeSJP("method-call",
                    factory.makeMethodSig("1", "inflate", "android.view.LayoutInflater", "int:android.view.ViewGroup",
                            "resource:root", "", "android.view.View"), 74);
        }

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
            // Every row reports id 0, so ids cannot tell rows apart.
            return 0;
        }

        /**
         * The inflate call itself, reached when the aspect proceeds through the closure. The root
         * is null here, so the row gets no layout params from the list.
         */
        static final View inflate_aroundBody0(MenuAdapter adapter, LayoutInflater inflater, int resource, ViewGroup root,
                JoinPoint joinPoint) {
            return inflater.inflate(resource, root);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup container) {
            try {
                ViewHolder holder;
                // A new row is inflated through the aspect, and its icon image is fixed by
                // mDrawableType. A recycled row reuses its holder and keeps the image it was
                // given.
                if (convertView == null) {
                    LayoutInflater inflater = LayoutInflater.from(mContext);
                    final int itemLayoutId = getItemLayoutId();
                    // inflate 调用经由 LayoutInflaterAgent 切面执行
                    JoinPoint joinPoint = Factory.makeJP(ajc$tjp_0, this, inflater, Conversions.intObject(itemLayoutId), null);
                    LayoutInflaterAgent agent = LayoutInflaterAgent.getInstance();
                    Object[] args = {this, inflater, Conversions.intObject(itemLayoutId), null, joinPoint};
                    convertView = (View) agent.aroundInflate(new MenuDialog$MenuAdapter$AjcClosure1(args).linkClosureAndJoinPoint(4112));
                    holder = new ViewHolder();
                    convertView.setTag(holder);
                    holder.title = convertView.findViewById(R.id.group_item);
                    holder.icon = convertView.findViewById(R.id.new_feature);
                    switch (mDrawableType) {
                        case TYPE_NEW:
                            holder.icon.setImageResource(R.drawable.framework_new_img);
                            break;
                        case TYPE_WIFI:
                            holder.icon.setImageResource(R.drawable.framework_wifi_device_selected);
                            break;
                        default:
                            break;
                    }
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                holder.title.setText(mSelections.get(position));
                // For example, with mPosition2showNewIcon = 2 only the third row shows the icon.
                // Every other row is set to GONE, so recycled views do not keep a stale icon.
                if (position == mPosition2showNewIcon) {
                    holder.icon.setVisibility(View.VISIBLE);
                } else {
                    holder.icon.setVisibility(View.GONE);
                }

                // Runs last, so the callback can override the title or icon set above.
                refreshExtra(mSelections.get(position), holder);
                return convertView;
            } catch (Throwable throwable) {
                // sneakyThrow always throws, so the outer throw never runs. Checked exceptions
                // pass through unwrapped.
                throw sneakyThrow(throwable);
            }
        }

        /**
         * 用于刷新逻辑外的显示
         */
        public abstract void refreshExtra(String text, ViewHolder holder);

        private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Subclasses may supply another row layout, which must still contain group_item and
     * new_feature.
     */
    protected int getItemLayoutId() {
        return R.layout.framework_menu_dialog_item;
    }

    /**
     * Any replacement must contain listview, title_tv and context_ll, which onCreate looks up.
     */
    protected int getLayoutId() {
        return R.layout.framework_menu_dialog;
    }
}
