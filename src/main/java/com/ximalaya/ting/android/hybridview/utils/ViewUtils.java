/*
 * Converts dp to pixels by screen density, rounded to the nearest pixel.
 */
package com.ximalaya.ting.android.hybridview.utils;

import android.content.Context;

public class ViewUtils {
    public static int dpToPx(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
