/*
 * A share dialog anchored to the bottom of the screen that shows share targets in a one-row grid.
 * When there are at least COUNT_DIVIDED targets, three named ones move to a separate top grid.
 * onCreate calls getGridView, which inflates the panel through LayoutInflaterAgent using
 * ShareDialogInflateClosure. It builds the target list from contentModel.pannel or from a fixed
 * default set, then wires the adapter click handlers and the cancel button. A tapped item
 * dismisses the dialog, writes the chosen en name into contentModel.type and reports the type to
 * the select listener.
 */
package com.ximalaya.ting.android.mountains.utils.share;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.ximalaya.commonaspectj.LayoutInflaterAgent;
import com.ximalaya.qunfeng.R;
import com.ximalaya.ting.android.mountains.pages.dialog.xmlyDialog.XmBaseDialog;
import com.ximalaya.ting.android.mountains.utils.BaseUtil;
import com.ximalaya.ting.android.mountains.widgets.CustomToast;
import com.ximalaya.ting.android.shareservice.AbstractShareType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

/**
 * 弹出式的分享弹窗
 */
public class ShareDialog extends XmBaseDialog {

    /**
     * Lists shorter than this keep every target in the lower grid; at this size or more, targets
     * with the three top names move to the top grid.
     */
    private static final int COUNT_DIVIDED = 7;

    private static JoinPoint.StaticPart joinPoint = null;

    private Activity activity;

    /**
     * Read in the constructor to derive mItemWidth; the default of 4 gives each item a quarter of
     * the screen width.
     */
    private int mColumnNumber = 4;

    /**
     * Package-visible so CancelShareClickListener can call it; it is also called from the dialog's
     * own platform cancel handler set in the constructor.
     */
    OnCancelListener mOnCancelListener;
    //记录分享的内容
    private ShareWrapContentModel contentModel;
    private ShareManager.OnShareDstTypeSelectListener shareDstTypeSelectListener;

    private LinearLayout shareGridPanel;

    /**
     * Replaced in initUI; when the top grid is used, top targets are removed from this list, so it
     * then holds only the lower-row targets.
     */
    private List<AbstractShareType> shareDstTypes = new ArrayList<>();
    private ShareDialogAdapter mGridAdapter;
    private ShareDialogAdapter mTopGridAdapter;
    private int mScreenWidth;
    private int mItemWidth;

    static {
        initJoinPoints();
    }

    // 织入的 inflate 调用点的静态连接点
    private static void initJoinPoints() {
        Factory factory = new Factory("ShareDialog.java", ShareDialog.class);
        // Static part for the inflate call in initUI, built once when the class loads.
        joinPoint = factory.makeSJP("method-call",
                factory.makeMethodSig("1", "inflate", "android.view.LayoutInflater", "int:android.view.ViewGroup",
                        "resource:root", "", "android.view.View"), 105);
    }

    public interface OnCancelListener {
        public void onCancel();
    }

    public ShareDialog(Activity activity, @androidx.annotation.NonNull ShareWrapContentModel content,
                       ShareManager.OnShareDstTypeSelectListener listener) {
        super(activity, R.style.host_share_dialog);
        this.activity = activity;
        this.contentModel = content;
        this.shareDstTypeSelectListener = listener;
        mScreenWidth = BaseUtil.getScreenWidth(activity);
        // Integer division; for example, a 1080 px screen with 4 columns gives 270 px per item.
        mItemWidth = mScreenWidth / mColumnNumber;

        // Routes platform cancel events to mOnCancelListener; the field is read at cancel time, so
        // it may be set after construction.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (mOnCancelListener != null) mOnCancelListener.onCancel();
            }
        });
    }

    public void setColumnNumbers(int column) {
        this.mColumnNumber = column;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // requestWindowFeature must run before content is set, so the panel is built and attached
        // only after it.
        this.setContentView(getGridView());
        Window dialogWindow = getWindow();
        if (null != dialogWindow) {
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            dialogWindow.setGravity(Gravity.BOTTOM);
            dialogWindow.setWindowAnimations(R.style.host_popup_window_from_bottom_animation);
            dialogWindow.setAttributes(lp);
        }
    }

    public void setOnCancelListener(OnCancelListener listener) {
        this.mOnCancelListener = listener;
    }

    /**
     * initUI must run first, because initListener reads the adapters and shareGridPanel that it
     * creates.
     */
    private View getGridView() {
        initUI();
        initListener();
        return shareGridPanel;
    }

    private void initUI() {
        try {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            JoinPoint inflateJoinPoint = Factory.makeJP(joinPoint, this, inflater,
                    Conversions.intObject(R.layout.host_view_share_grid), null);
            LayoutInflaterAgent agent = LayoutInflaterAgent.getInstance();
            Object[] args = {this, inflater, Conversions.intObject(R.layout.host_view_share_grid), null, inflateJoinPoint};
            // Inflates host_view_share_grid with no root through aroundInflate; the closure's run
            // ends in inflateBody, which does the plain inflate.
            shareGridPanel = (LinearLayout) agent.aroundInflate(
                    new ShareDialogInflateClosure(args).linkClosureAndJoinPoint(4112));
            //获取GridView
            GridView pannelGrid = (GridView) shareGridPanel.findViewById(R.id.host_share_grid);
            // A custom list is used only when pannel has two or more names; a single name falls
            // back to the defaults.
            if (contentModel.pannel != null && contentModel.pannel.length > 1) {//自定义配置
                shareDstTypes = getShareDstTypesByNames(contentModel.pannel);
            } else {// 使用默认的
                shareDstTypes = getPredefineShareTypes();
            }
            final GridView topPannelGrid = (GridView) shareGridPanel.findViewById(R.id.host_share_top_gv);
            View topLineView = shareGridPanel.findViewById(R.id.host_share_top_line);
            // With the four defaults the count is under 7, so the top grid and its divider line
            // stay hidden.
            if ((shareDstTypes == null ? 0 : shareDstTypes.size()) < COUNT_DIVIDED) {
                topPannelGrid.setVisibility(View.GONE);
                topLineView.setVisibility(View.GONE);
            } else {
                List<AbstractShareType> topTypes = new ArrayList<>();
                // Iterator removal moves matching targets out of shareDstTypes in place while
                // looping, without a ConcurrentModificationException.
                Iterator<AbstractShareType> it = shareDstTypes.iterator();
                while (it.hasNext()) {
                    AbstractShareType type = it.next();
                    boolean isTop = false;
                    if ("qq".equals(type.getEnName())) {
                        isTop = true;
                    } else if ("weixin".equals(type.getEnName())) {
                        isTop = true;
                    } else if ("weixinGroup".equals(type.getEnName())) {
                        isTop = true;
                    }
                    if (isTop) {
                        topTypes.add(type);
                        it.remove();
                    }
                }
                // Can be empty when a custom pannel of seven or more names contains none of the
                // three top names; both views are then hidden.
                if (!topTypes.isEmpty()) {
                    topPannelGrid.setVisibility(View.VISIBLE);
                    topLineView.setVisibility(View.VISIBLE);
                    // The top grid is exactly as wide as its items; for example, 3 items at 270 px
                    // give 810 px in one row.
                    int topWidth = mItemWidth * topTypes.size();
                    android.widget.LinearLayout.LayoutParams topLp = new LinearLayout.LayoutParams(topWidth,
                            ViewGroup.LayoutParams.MATCH_PARENT);
                    topPannelGrid.setLayoutParams(topLp);
                    topPannelGrid.setColumnWidth(mItemWidth);
                    topPannelGrid.setNumColumns(topTypes.size());
                    mTopGridAdapter = new ShareDialogAdapter(activity, topTypes, false);
                    topPannelGrid.setAdapter(mTopGridAdapter);
                } else {
                    topPannelGrid.setVisibility(View.GONE);
                    topLineView.setVisibility(View.GONE);
                }
            }

            // Width is a quarter of the screen per remaining target; for example, 5 targets on a
            // 1080 px screen give 1350 px in a row 120 dp high.
            int totalWidth = (mScreenWidth / 4) * shareDstTypes.size();
            android.widget.LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(totalWidth, BaseUtil.dp2px(getContext
                    (), 120));
            lp.gravity = Gravity.CENTER_VERTICAL;
            pannelGrid.setLayoutParams(lp);
            pannelGrid.setColumnWidth(mItemWidth);
            // One column per target keeps all targets in a single row.
            pannelGrid.setNumColumns(shareDstTypes == null ? 0 : shareDstTypes.size());

            mGridAdapter = new ShareDialogAdapter(activity, shareDstTypes, false);
            pannelGrid.setAdapter(mGridAdapter);
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Called from ShareDialogInflateClosure.run with the state packed in initUI; it inflates the
     * given resource into the given root.
     */
    static final View inflateBody(ShareDialog shareDialog, LayoutInflater layoutInflater, int resource, ViewGroup root, JoinPoint joinPoint) {
        return layoutInflater.inflate(resource, root);
    }

    /**
     * Names that queryAndAddShareTypeByName resolves to null are skipped, so the result can be
     * shorter than the input; a null array gives an empty list.
     */
    private List<AbstractShareType> getShareDstTypesByNames(String... enNames) {
        List<AbstractShareType> shareTypes = new ArrayList<AbstractShareType>();
        if (enNames == null) {
            return shareTypes;
        }
        AbstractShareType type = null;
        for (int i = 0; i < enNames.length; i++) {
            type = ShareManager.queryAndAddShareTypeByName(enNames[i]);
            if (type != null) {
                shareTypes.add(type);
            }
        }
        return shareTypes;
    }

    /**
     * Returns four defaults in a fixed order; unlike getShareDstTypesByNames, lookups here are
     * added without a null check.
     */
    private List<AbstractShareType> getPredefineShareTypes() {
        List<AbstractShareType> shareTypes = new ArrayList<AbstractShareType>();
        AbstractShareType type = null;
        type = ShareManager.queryAndAddShareTypeByName("weixinGroup");
        shareTypes.add(type);
        type = ShareManager.queryAndAddShareTypeByName("weixin");
        shareTypes.add(type);
        type = ShareManager.queryAndAddShareTypeByName("tSina");
        shareTypes.add(type);
        type = ShareManager.queryAndAddShareTypeByName("qq");
        shareTypes.add(type);

        return shareTypes;
    }

    /**
     * Both handlers call performItemClick, so the top and lower grids behave the same; a grid
     * whose adapter was never built is skipped.
     */
    private void initListener() {
        if (null != mGridAdapter) {
            mGridAdapter.setHandleItemClick(new ShareDialogAdapter.IHandleClick() {
                @Override
                public void onItemClick(View view, AbstractShareType type, int position, List<AbstractShareType> typeList) {
                    performItemClick(view, type, position, typeList);
                }
            });
        }
        if (null != mTopGridAdapter) {
            mTopGridAdapter.setHandleItemClick(new ShareDialogAdapter.IHandleClick() {
                @Override
                public void onItemClick(View view, AbstractShareType type, int position, List<AbstractShareType> typeList) {
                    performItemClick(view, type, position, typeList);
                }
            });
        }
        Button cancelBtn = (Button) shareGridPanel.findViewById(R.id.host_cancle_share_and_dismiss);
        // The cancel button fires mOnCancelListener and then dismisses, through
        // CancelShareClickListener.
        cancelBtn.setOnClickListener(new CancelShareClickListener(this));
    }

    /**
     * 统一处理点击
     */
    private void performItemClick(View view, AbstractShareType type, int position, List<AbstractShareType> typeList) {
        // Dismissing first means the dialog closes and both handlers detach even when the
        // selection is rejected below.
        dismiss();
        // position indexes typeList, the tapped adapter's own list, which is topTypes for the top
        // grid and shareDstTypes for the lower one.
        if (position < 0 || typeList == null || position >= typeList.size()) {
            CustomToast.showErrorToast("\u65e0\u6548\u7684\u9009\u62e9\uff0c\u8bf7\u91cd\u65b0\u5c1d\u8bd5\uff01", Toast.LENGTH_SHORT);
            return;
        }
        AbstractShareType dstType = typeList.get(position);
        if (dstType != null) {
            // Records the chosen en name in the shared content model before the listener receives
            // the type.
            contentModel.type = dstType.getEnName();
            if (shareDstTypeSelectListener != null) {
                shareDstTypeSelectListener.onShareDstType(dstType);
            }
        } else {
            CustomToast.showErrorToast("\u65e0\u6548\u7684\u9009\u62e9\uff0c\u8bf7\u91cd\u65b0\u5c1d\u8bd5\uff01", Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Clearing the handlers after dismissal means later taps on cells reach no handler.
        if (null != mGridAdapter) {
            mGridAdapter.removeHandleItemClick();
        }
        if (null != mTopGridAdapter) {
            mTopGridAdapter.removeHandleItemClick();
        }
    }

    // 不经包装地重新抛出受检异常
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
