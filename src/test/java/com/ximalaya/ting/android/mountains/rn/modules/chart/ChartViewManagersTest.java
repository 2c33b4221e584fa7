/*
 * Builds the pie and bar chart views the way React's UI manager does from JS commands, then checks
 * what they draw and how they react to taps. setUp wires an activity, a bare CatalystInstance and
 * a UIManagerModule holding only the two chart managers, then adds a root view whose tag parents
 * every created view. create sends createView and setChildren, resolves the native view and forces
 * a 400×400 measure, layout and draw so that the chart geometry exists. tap then delivers a down
 * and up pair at one point. Tests read the chart data and the title overlay inside each chart
 * view.
 */
package com.ximalaya.ting.android.mountains.rn.modules.chart;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.UIImplementationProvider;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.ViewManager;
import com.github.mikephil.charting.charts.PieChart;
import com.ximalaya.qunfeng.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The chart views built through the UI manager as JS builds them, with the props it sends. */
@RunWith(RobolectricTestRunner.class)
public class ChartViewManagersTest {
    private CatalystInstance instance;
    private UIManagerModule ui;
    private int rootTag;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ReactApplicationContext context = new ReactApplicationContext(activity);
        // A standalone instance is built here rather than the app's instance, so only the module
        // registered below answers "UIManager" calls.
        instance = new CatalystInstance(null);
        context.initializeWithInstance(instance);
        // Only these two managers are registered, so only the class names they declare
        // ("RNTPieView", "RNTBarView") can be created.
        ui = new UIManagerModule(context, Arrays.<ViewManager>asList(new PieChartViewManager(), new BarChartViewManager()),
                new UIImplementationProvider(), -1);
        instance.registerModule(ui);
        ReactRootView root = new ReactRootView(activity);
        activity.setContentView(root);
        // The tag returned here is the parent passed to every createView and setChildren call.
        rootTag = ui.addRootView(root);
    }

    /**
     * Builds a map from alternating key/value arguments, for example map("a", 1, "b", 2) gives
     * {a=1, b=2}. An odd count throws on pairs[i + 1], a non-String key throws ClassCastException,
     * and a repeated key keeps the last value.
     */
    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /**
     * Attaching the view to the root through setChildren happens before resolveView. The fixed
     * 400×400 size puts the chart centre at (200, 200), which the tap coordinates rely on.
     */
    private View create(int tag, String className, Map<String, Object> props) {
        instance.callNativeMethod("UIManager", "createView", JavaOnlyArray.of(tag, className, rootTag, props));
        instance.callNativeMethod("UIManager", "setChildren", JavaOnlyArray.of(rootTag, JavaOnlyArray.of(tag)));
        View view = ui.getUIImplementation().resolveView(tag);
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 400, 400);
        // Drawing once lets the chart compute slice and bar positions, which hit tests need before
        // any tap.
        view.draw(new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)));
        return view;
    }

    /**
     * Down and up share one time and position, so the view sees a zero-length click at (x, y).
     */
    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void pieChartDrawsOneSlicePerParameterAndTellsTheTappedOne() {
        // Percents 75 and 25 split the circle 270° to 90°; the colors are given without alpha.
        PieChartView pie = (PieChartView) create(2, "RNTPieView", map("outerRadius", 0.4, "innerRadius", 0.1,
                "pieParameters", Arrays.asList(
                        map("percent", 75.0, "innerTitle", "Listened", "innerSubtitle", "75%", "backgroundColor", 0xFF0000),
                        map("percent", 25.0, "innerTitle", "Skipped", "innerSubtitle", "25%", "backgroundColor", 0x00FF00))));
        PieChart chart = (PieChart) pie.getChildAt(0);
        assertEquals(2, chart.getData().getDataSet().getEntryCount());
        // 0xFF0000 is expected back as 0xFFFF0000, so the manager makes colors fully opaque.
        assertEquals(0xFFFF0000, chart.getData().getDataSet().getColor(0));

        // the first slice runs clockwise from the top over three quarters; the second fills the rest
        tap(chart, 260, 60);
        TextView title = pie.findViewById(R.id.title);
        assertEquals("Listened", title.getText().toString());
        View overlay = (View) title.getParent();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // centred by the size of the text it now shows
        overlay.measure(0, 0);
        // Expects the overlay's left edge at 200 minus half its width, which centres it on the
        // chart's x = 200.
        assertEquals(200 - overlay.getMeasuredWidth() / 2, (int) overlay.getTranslationX());
        // The point (140, 60) is mirrored to about 337° clockwise, which falls in the 270°–360°
        // slice.
        tap(chart, 140, 60);
        assertEquals("Skipped", title.getText().toString());
        // The exact centre lies inside the 0.1 inner radius, where no slice is hit, so the overlay
        // is hidden.
        tap(chart, 200, 200);
        assertEquals(View.GONE, ((View) title.getParent()).getVisibility());
    }

    @Test
    public void barChartShowsTheTappedBarsDetails() {
        // The bars are 0.8 and 0.4 of the scale, with the same color, and the unit labels run from
        // 0 to 100.
        BarChartView bar = (BarChartView) create(3, "RNTBarView", map("barUnit", Arrays.asList("0", "50", "100"),
                "barParameters", Arrays.asList(
                        map("barBottomTitle", "Mon", "barInnerTitle", "Monday", "barInnerSubTitle", "80", "barColor", 0x3366FF, "percent", 0.8),
                        map("barBottomTitle", "Tue", "barInnerTitle", "Tuesday", "barInnerSubTitle", "40", "barColor", 0x3366FF, "percent", 0.4))));
        // Advances the main looper by two seconds so that work posted with delays runs before the
        // bars are drawn and hit-tested.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        bar.draw(new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)));
        TextView title = bar.findViewById(R.id.title);
        View chart = bar.getChildAt(0);
        // Bar positions are not computed by the test, so it scans y = 390 near the bottom in
        // 4-pixel steps. It makes at most 100 taps and stops at the first tap that fills the
        // title.
        for (int x = 0; x < 400 && title.getText().length() == 0; x += 4) {
            tap(chart, x, 390);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        // Either bar is accepted, and a failure reports whatever title was shown.
        assertTrue(title.getText().toString(), title.getText().toString().matches("Monday|Tuesday"));
    }
}
