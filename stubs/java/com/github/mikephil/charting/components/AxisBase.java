/* Stand-in for MPAndroidChart (JitPack only, not served here): the members the app calls. */
package com.github.mikephil.charting.components;

public abstract class AxisBase {
}
