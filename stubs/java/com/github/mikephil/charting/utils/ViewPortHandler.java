/* Stand-in for MPAndroidChart (JitPack only, not served here): the members the app calls. */
package com.github.mikephil.charting.utils;

/** The chart's drawing area; the pie draws within its view, so it carries nothing else. */
public class ViewPortHandler {
}
