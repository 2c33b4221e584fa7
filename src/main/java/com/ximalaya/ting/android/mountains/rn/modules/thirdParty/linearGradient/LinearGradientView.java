/*
 * Draws a gradient over its whole area. Setters store the colours, stops and two points and
 * invalidate. onDraw then turns the fractions into pixels using the size the view has at that
 * draw.
 */
package com.ximalaya.ting.android.mountains.rn.modules.thirdParty.linearGradient;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.View;

/**
 * Fills itself with a linear gradient between two points given as fractions of its size.
 */
public class LinearGradientView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int[] colors = new int[0];
    private float[] locations;
    /**
     * By default the gradient runs down the middle, top to bottom.
     */
    private float[] start = {0.5f, 0f};
    private float[] end = {0.5f, 1f};

    public LinearGradientView(Context context) {
        super(context);
    }

    public void setColors(int[] colors) {
        this.colors = colors;
        invalidate();
    }

    public void setLocations(float[] locations) {
        this.locations = locations;
        invalidate();
    }

    public void setStartPoint(float[] start) {
        this.start = start;
        invalidate();
    }

    public void setEndPoint(float[] end) {
        this.end = end;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With one colour the view is filled solid; with none, nothing is drawn.
        if (colors.length < 2) {
            if (colors.length == 1) {
                canvas.drawColor(colors[0]);
            }
            return;
        }
        // Stops are used only when there is one per colour; otherwise null spreads the colours
        // evenly.
        float[] positions = locations != null && locations.length == colors.length ? locations : null;
        // Start {0.5, 0} and end {0.5, 1} on a 200 by 400 view give (100, 0) to (100, 400); CLAMP
        // repeats the end colours beyond the points.
        paint.setShader(new LinearGradient(start[0] * getWidth(), start[1] * getHeight(),
                end[0] * getWidth(), end[1] * getHeight(), colors, positions, Shader.TileMode.CLAMP));
        canvas.drawPaint(paint);
    }
}
