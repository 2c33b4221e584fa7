/*
 * A draggable round floating button: a blue circle with white centred text. A tap, meaning a touch
 * that never moves more than 5 px from its start, opens an AlertDialog with three rows. The rows
 * are settings for an IP and bundle name, a list of bundles to run in the Flutter view, and a
 * bundle download. Clicks on the button, the rows and the list entries go through ViewClickAspectJ
 * and report to PluginAgent, and each dialog show is followed by PluginAgent.afterDialogShow.
 * setDebugFlutterActivity must be called before the rows that use the Flutter view can work, since
 * the dialog fetches that view from the activity.
 */
package com.ximalaya.ting.android.mountains.flutter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.ximalaya.commonaspectj.ViewClickAspectJ;
import com.ximalaya.ting.android.xmtrace.PluginAgent;

import java.util.Map;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class DebugFlutterMenu extends AppCompatTextView {
    /**
     * Null until the first onMeasure. It is rebuilt on every measure pass, and onDraw uses it both
     * to fill and to clip.
     */
    private Path clipPath;
    private Paint paint;
    /**
     * lastX and lastY hold the raw screen position of the previous touch event, and each MOVE
     * translates the view by the difference from them.
     */
    private float lastX;
    private float lastY;
    /**
     * downX and downY hold the ACTION_DOWN position and are used only for the 5 px drag threshold.
     */
    private float downX;
    private float downY;
    /**
     * When false, DOWN and MOVE events are consumed without dragging; UP is still handled.
     */
    private boolean canTouch = true;
    /**
     * Set once a drag passes the threshold, which stops the next UP from clicking. It is cleared
     * on each DOWN.
     */
    private boolean isMoved = false;
    private DebugFlutterActivity debugFlutterActivity;
    /**
     * Optional; it receives each MOVE delta so the host can follow the drag.
     */
    private DebugFlutterMenu.onMenuListener onMenuClickListener;

    public DebugFlutterMenu(Context context) {
        this(context, null);
    }

    public DebugFlutterMenu(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DebugFlutterMenu(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // An anti-aliased blue paint fills the circle, and the text is drawn white and centred
        // over it.
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        setGravity(Gravity.CENTER);
        paint.setColor(Color.BLUE);
        setTextColor(Color.WHITE);

        // Taps reach showDebugDialog only through this listener, by way of the click aspect.
        setOnClickListener(new DebugFlutterMenu$1(this));
    }

    /**
     * Builds the three-row menu and gives it the activity, so it can fetch the Flutter view.
     * Creates and shows the dialog. The join point is built before show, and the PluginAgent
     * callback runs in finally, so it fires even if show throws.
     */
    final void showDebugDialog() {
        MenuDialogContentView view = new MenuDialogContentView(getContext());
        view.setDebugFlutterActivity(debugFlutterActivity);
        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setView(view)
                .create();
        // setDialog runs before show, so parentDialog is set before any row can be tapped.
        view.setDialog(dialog);
        JoinPoint joinPoint = Factory.makeJP(showJoinPoint, this, dialog);
        try {
            dialog.show();
        } finally {
            PluginAgent.aspectOf().afterDialogShow(joinPoint);
        }
    }

    /**
     * Static part for the dialog.show() call, set by the static initializer before any instance
     * exists.
     */
    private static JoinPoint.StaticPart showJoinPoint = null;

    /**
     * AspectJ init
     */
    private static void initJoinPoints() {
        Factory factory = new Factory("DebugFlutterMenu.java", DebugFlutterMenu.class);
        showJoinPoint = factory.makeSJP("method-call", factory.makeMethodSig("1", "show",
                "android.app.AlertDialog", "", "", "", "void"), 66);
    }

    static {
        initJoinPoints();
    }

    public DebugFlutterActivity getDebugFlutterActivity() {
        return debugFlutterActivity;
    }

    /**
     * showDebugDialog passes whatever is stored here, null included; with null the Flutter view
     * stays unset in the dialog.
     */
    public void setDebugFlutterActivity(DebugFlutterActivity debugFlutterActivity) {
        this.debugFlutterActivity = debugFlutterActivity;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The view is forced square, with the height spec's size used for both sides. The circle
        // path is then rebuilt from half that side (getWidth() is still 0 before the first
        // layout). Example: at 120 x 120 the circle sits at (60, 60) with radius 60. The halves
        // use integer division, so 121 also gives 60.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int measureSpec = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(measureSpec, measureSpec);
        clipPath = new Path();
        clipPath.addCircle(measureSpec / 2, measureSpec / 2,
                measureSpec / 2, Path.Direction.CCW);
        //圆半径和圆路径，以及绘制的圆的方向
    }

    /**
     * Returns true for every event, so this view owns the whole gesture. super.onTouchEvent is
     * never called, so clicks come only from performClick on UP.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (!canTouch) {
                    return true;
                }
                // Raw coordinates are screen-based, so they do not shift as the translation moves
                // the view under the finger.
                lastX = event.getRawX();
                lastY = event.getRawY();
                downX = lastX;
                downY = lastY;
                isMoved = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!canTouch) {
                    return true;
                }
                float moveX = event.getRawX();
                float moveY = event.getRawY();
                // Example: last (100, 200) and a move to (108, 197) add +8 to translationX and -3
                // to translationY.
                setTranslationX(getTranslationX() + (moveX - lastX));
                setTranslationY(getTranslationY() + (moveY - lastY));
                if (onMenuClickListener != null) {
                    onMenuClickListener.move(moveX - lastX, moveY - lastY);
                }
                requestLayout();
                // Moving over 5 px from the DOWN point on either axis marks the gesture as a drag,
                // and then the following UP does not click.
                if (Math.abs(moveY - downY) > 5 || Math.abs(moveX - downX) > 5) {
                    // Example: DOWN at x=100, then MOVE to 104 stays a tap, but MOVE to 106
                    // (distance 6) marks a drag, and it stays a drag even if the finger returns to
                    // 100.
                    isMoved = true;
                }
                // Updated after translating, so the next MOVE applies only the new delta rather
                // than the total since DOWN.
                lastX = moveX;
                lastY = moveY;
                break;
            case MotionEvent.ACTION_UP:
                // ACTION_CANCEL falls to default, so it neither clicks nor clears isMoved; the
                // next DOWN clears it.
                if (!isMoved) {
                    performClick();
                    isMoved = false;
                }
                break;
            default:
                break;
        }
        return true;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        // Fills the circle first, then clips, so the text that super draws is cut to the circle.
        canvas.drawPath(clipPath, paint);
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
    }

    public void setOnMenuClickListener(DebugFlutterMenu.onMenuListener onMenuClickListener) {
        this.onMenuClickListener = onMenuClickListener;
    }

    /**
     * Receives the per-MOVE delta in raw pixels, not the total offset since DOWN.
     */
    public interface onMenuListener {
        void move(float offsetX, float offsetY);
    }

    /**
     * A black vertical list of three white rows, each 50 dp tall. onClickBody picks the action by
     * the clicked row's child index, so the rows' order defines the actions.
     */
    public static class MenuDialogContentView extends LinearLayout implements View.OnClickListener {
        private DebugFlutterActivity debugFlutterActivity;

        /**
         * Set from the activity's Flutter view by setDebugFlutterActivity and stays null when that
         * gets null. The cast requires getFlutterView to return an XMDebugFlutterView.
         */
        XMDebugFlutterView xmDebugFlutterView;
        /**
         * The dialog showing this view, set by setDialog. It is closed after the bundle list
         * opens, after a download fails and after a bundle is run.
         */
        AlertDialog parentDialog;

        public MenuDialogContentView(Context context) {
            this(context, null);
        }

        public MenuDialogContentView(Context context, @Nullable AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public MenuDialogContentView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            setOrientation(VERTICAL);
            setBackgroundColor(Color.BLACK);
            // The add order fixes child indices 0, 1 and 2, which the switch in onClickBody relies
            // on.
            addItem("Settings", this);
            addItem("加载已经包含的bundle", this);
            addItem("下载更新bundle", this);
        }

        public DebugFlutterActivity getDebugFlutterActivity() {
            return debugFlutterActivity;
        }

        public void setDebugFlutterActivity(DebugFlutterActivity debugFlutterActivity) {
            this.debugFlutterActivity = debugFlutterActivity;
            if (debugFlutterActivity != null) {
                xmDebugFlutterView = (XMDebugFlutterView) debugFlutterActivity.getFlutterView();
            }
        }

        private void addItem(String text, OnClickListener onClickListener) {
            TextView textView = new TextView(getContext());
            textView.setText(text);
            textView.setTextColor(Color.WHITE);
            // 50 dp is converted to pixels; for example, at density 2.0 this gives 100 px.
            textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getContext().getResources().getDisplayMetrics())));
            textView.setGravity(Gravity.CENTER);
            textView.setOnClickListener(onClickListener);
            addView(textView);
        }

        /**
         * Static, so values entered in settings last across dialogs and menu instances. Both start
         * null, which TextUtils.isEmpty treats as empty, so a download is refused until an IP is
         * saved.
         */
        private static String ip;
        private static String bundleName;

        /**
         * indexOfChild gives the clicked row's position. A view that is not a child gives -1,
         * which falls to default and does nothing.
         */
        static final void onClickBody(MenuDialogContentView contentView, View v, JoinPoint joinPoint) {
            PluginAgent.aspectOf().onClick(joinPoint);
            switch (contentView.indexOfChild(v)) {
                case 0:
                    contentView.showSettingsDialog();
                    break;
                case 1:
                    // An empty map shows a toast and leaves the menu open. Otherwise the list
                    // dialog opens and the menu dialog closes.
                    Map<String, String> bundles = contentView.xmDebugFlutterView.getBundlePaths();
                    if (bundles.isEmpty()) {
                        FlutterUtils.safeToast(contentView.getContext(), "目录下没有flutter项目，请先下载bundle");
                        return;
                    }
                    contentView.showListBundleDialog(bundles);
                    contentView.parentDialog.dismiss();
                    break;
                case 2:
                    // Only ip is checked here; bundleName is passed to downloadZipFile as stored,
                    // even if it is null or empty.
                    if (TextUtils.isEmpty(ip)) {
                        FlutterUtils.safeToast(contentView.getContext(), "请首先设置ip");
                    } else {
                        // On success the callback resets the Flutter view's path; on failure it
                        // toasts and closes the menu dialog.
                        FlutterUtils.downloadZipFile(ip, bundleName, contentView.getContext(),
                                new DebugFlutterMenu$MenuDialogContentView$1(contentView));
                    }
                    break;
                default:
                    break;
            }
        }

        // Runs onClickBody through the click aspect
        @Override
        public void onClick(View v) {
            try {
                JoinPoint joinPoint = Factory.makeJP(onClickJoinPoint, this, this, v);
                ViewClickAspectJ aspect = ViewClickAspectJ.getInstance();
                // This array order must match the casts in
                // DebugFlutterMenu$MenuDialogContentView$AjcClosure1.run.
                Object[] state = new Object[]{this, v, joinPoint};
                aspect.aroundOnClick(new DebugFlutterMenu$MenuDialogContentView$AjcClosure1(state).linkClosureAndJoinPoint(69648));
            } catch (Throwable throwable) {
                throw rethrow(throwable);
            }
        }

        /**
         * Adds one 50 dp row per entry, labelled with the key, in the map's iteration order. The
         * dialog is created before the loop, so each row's listener can hold it and close it after
         * running the entry's value.
         */
        private void showListBundleDialog(Map<String, String> bundles) {
            LinearLayout layout = new LinearLayout(getContext());
            layout.setOrientation(VERTICAL);
            layout.setBackgroundColor(Color.BLACK);
            AlertDialog dialog = new AlertDialog.Builder(getContext())
                    .setView(layout)
                    .create();
            for (Map.Entry<String, String> it : bundles.entrySet()) {
                TextView textView = new TextView(getContext());
                textView.setText(it.getKey());
                textView.setTextColor(Color.WHITE);
                textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
                                getContext().getResources().getDisplayMetrics())));
                textView.setGravity(Gravity.CENTER);
                textView.setOnClickListener(new DebugFlutterMenu$MenuDialogContentView$2(this, it, dialog));
                layout.addView(textView);
            }
            // As in showDebugDialog, afterDialogShow runs in finally, so it fires even if show
            // throws.
            JoinPoint joinPoint = Factory.makeJP(showListJoinPoint, this, dialog);
            try {
                dialog.show();
            } finally {
                PluginAgent.aspectOf().afterDialogShow(joinPoint);
            }
        }

        /**
         * Two inputs are filled with the current static ip and bundleName. Only the positive
         * button stores them, and it stores exactly what was typed, empty strings included, so
         * clearing the IP blocks downloads again. Cancel leaves both values unchanged.
         */
        private void showSettingsDialog() {
            LinearLayout layout = new LinearLayout(getContext());
            layout.setOrientation(VERTICAL);
            final EditText ipEditText = new EditText(getContext());
            ipEditText.setHint("输入需要连接的IP地址");
            ipEditText.setText(ip);
            layout.addView(ipEditText);
            final EditText bundleNameEditText = new EditText(getContext());
            bundleNameEditText.setHint("输入下载的bundle名称");
            bundleNameEditText.setText(bundleName);
            layout.addView(bundleNameEditText);
            AlertDialog dialog = new AlertDialog.Builder(getContext())
                    .setTitle("设置关联的IP")
                    .setView(layout)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            ip = ipEditText.getText().toString();
                            bundleName = bundleNameEditText.getText().toString();
                            dialog.dismiss();
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    }).create();
            JoinPoint joinPoint = Factory.makeJP(showSettingsJoinPoint, this, dialog);
            try {
                dialog.show();
            } finally {
                PluginAgent.aspectOf().afterDialogShow(joinPoint);
            }
        }

        /**
         * Static parts for the two dialog.show() calls and the row click. All three are set
         * together in the static initializer below.
         */
        private static JoinPoint.StaticPart showSettingsJoinPoint = null;
        private static JoinPoint.StaticPart showListJoinPoint = null;
        private static JoinPoint.StaticPart onClickJoinPoint = null;

        /**
         * AspectJ init
         */
        private static void initJoinPoints() {
            Factory factory = new Factory("DebugFlutterMenu.java", DebugFlutterMenu.MenuDialogContentView.class);
            onClickJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick",
                    "com.ximalaya.ting.android.mountains.flutter.DebugFlutterMenu$MenuDialogContentView", "android.view.View",
                    "v", "", "void"), 200);
            showListJoinPoint = factory.makeSJP("method-call", factory.makeMethodSig("1", "show",
                    "android.app.AlertDialog", "", "", "", "void"), 263);
            showSettingsJoinPoint = factory.makeSJP("method-call", factory.makeMethodSig("1", "show",
                    "android.app.AlertDialog", "", "", "", "void"), 292);
        }

        static {
            initJoinPoints();
        }

        /**
         * Must be called before the dialog is shown, since the row handlers dismiss parentDialog.
         */
        public void setDialog(AlertDialog dialog) {
            this.parentDialog = dialog;
        }

        // Rethrows any throwable without declaring it
        private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
