/*
 * Seek bar that draws, over its track, a rounded pill centred on the thumb position and showing
 * elapsed and total time. setProgress forwards the bar's own progress and max to setProgressText,
 * which stores them as milliseconds and invalidates. onDraw formats the stored values through
 * PlayerUtil and sizes the pill to the text plus 25px on each side. It keeps the pill inside the
 * view, clips to it, and fills the background and then the text.
 */
package com.ximalaya.ting.android.mountains.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSeekBar;

import com.ximalaya.ting.android.mountains.utils.BaseUtil;
import com.ximalaya.ting.android.player.PlayerUtil;

public class TextThumbSeekBar extends AppCompatSeekBar {

    private Paint paint;
    private Path path;
    private String progressText;
    private int mThumbSize;
    private long mProgress = 0;
    private long max = 0;

    public TextThumbSeekBar(Context context) {
        this(context, null);
    }

    public TextThumbSeekBar(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, android.R.attr.seekBarStyle);
    }

    public TextThumbSeekBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setTextSize(BaseUtil.sp2px(context, 12f));
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.CENTER);
        path = new Path();
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        setProgressText(progress, getMax());
    }

    /**
     * Can be called directly to show times other than the bar's int progress. The pill's position
     * still follows getProgress and getMax.
     */
    public void setProgressText(final long progress, long max) {
        this.mProgress = progress;
        this.max = max;
        invalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        path.reset();
        // Millisecond values are divided by 1000 before formatting, so 65000 is passed to
        // formatDuring as 65.
        long currentTime = mProgress / 1000;
        long totalTime = max / 1000;
        progressText = PlayerUtil.formatDuring(currentTime) + " / " + PlayerUtil.formatDuring(totalTime);
        Rect bounds = new Rect();
        paint.getTextBounds(progressText, 0, progressText.length(), bounds);

        int thumbOffset = getThumbOffset();
        int paddingLeft = getPaddingLeft() - thumbOffset;
        // Subtracting the thumb offset widens the usable track. For example, a padding of 16 with
        // a thumb offset of 16 gives 0.
        int paddingRight = getPaddingRight() - thumbOffset;
        int width = getWidth() - paddingLeft - paddingRight;
        int height = getHeight();
        float start = paddingLeft;
        // Linear mapping onto the track. For example, progress 30 of max 100 over a width of 500
        // with start 20 gives 170.
        float thumbPos = (float) getProgress() / getMax() * width + start;
        float startY = getHeight() / 2f + (float) bounds.height() / 2;
        float left = thumbPos - (float) (bounds.width() / 2) - 25;
        float right = thumbPos + (float) (bounds.width() / 2) + 25;
        float textX = thumbPos;

        // Near the left edge the pill is pinned at 0, keeps the text width plus 50, and the text
        // is recentred inside it.
        if (left <= 0) {
            left = 0;
            right = bounds.width() + 50;
            textX = bounds.width() / 2 + 25;
        }
        // Checked after the left clamp, so when the text is wider than the view the right-edge
        // placement wins.
        if (right >= getWidth()) {
            right = getWidth();
            left = right - bounds.width() - 50;
            textX = left + bounds.width() / 2 + 25;
        }
        RectF rectF = new RectF(left, 0, right, height);
        path.addRoundRect(rectF, width / 2, width / 2, Path.Direction.CW);
        // Clipping before the fills confines both the background and the text to the rounded pill.
        // super.onDraw has already drawn the track and thumb, so they are not clipped.
        canvas.clipPath(path);

        // 画背景
        paint.setColor(Color.parseColor("#575c6f"));
        canvas.drawRect(rectF, paint);
        // 画字
        paint.setColor(Color.WHITE);
        canvas.drawText(progressText, textX, startY, paint);
    }
}
