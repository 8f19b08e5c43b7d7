/*
 * Draws a horizontal bar whose filled share follows currentCount over maxCount, and redraws
 * whenever either setter changes a value.
 */
package com.velranor.app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Download progress bar of the update dialog: a grey track with a green part filled in
 * proportion to currentCount over maxCount.
 */
public class CustomizedProgressBar extends View {
    private final Paint track = new Paint();
    private final Paint fill = new Paint();
    /**
     * The default of 100 lets callers pass a percentage without calling setMaxCount.
     */
    private int maxCount = 100;
    private int currentCount;

    public CustomizedProgressBar(Context context) {
        this(context, null);
    }

    public CustomizedProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        track.setColor(0xFFDDDDDD);
        fill.setColor(0xFF43A047);
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
        // invalidate schedules onDraw, so the bar shows the new value on the next frame.
        invalidate();
    }

    public void setCurrentCount(int currentCount) {
        this.currentCount = currentCount;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Float arithmetic keeps the fraction. For example, width 200, currentCount 30 and
        // maxCount 100 give 200 * 30 / 100 = 60 pixels filled.
        float filled = getWidth() * (float) currentCount / maxCount;
        // The track is drawn first so the fill, drawn after it, paints over its left part.
        canvas.drawRect(0, 0, getWidth(), getHeight(), track);
        canvas.drawRect(0, 0, filled, getHeight(), fill);
    }
}
