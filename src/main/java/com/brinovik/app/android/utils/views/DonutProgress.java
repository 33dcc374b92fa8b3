/*
 * Draws a circular progress view. A light grey ring is drawn first, then a coloured arc starting
 * at the top whose sweep is proportional to progress out of 25. The current number is centred
 * inside the ring. Stroke widths and text size are set once in the constructor in dp, scaled by
 * screen density. setProgress clamps the value and requests a redraw that reads it.
 */
package com.brinovik.app.android.utils.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills in proportion to the progress (0 to 25), with the number in its middle.
 */
public class DonutProgress extends View {

    /**
     * The progress value that fills the whole ring.
     */
    private static final int MAX = 25;

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int progress = 0;

    public DonutProgress(Context context) {
        this(context, null);
    }

    public DonutProgress(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DonutProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        // 6 dp: on a density 2 screen the stroke is 12 px.
        ringPaint.setStrokeWidth(6 * density);
        ringPaint.setColor(Color.parseColor("#DDDDDD"));
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(6 * density);
        arcPaint.setColor(Color.parseColor("#3F51B5"));
        textPaint.setColor(Color.parseColor("#212121"));
        textPaint.setTextSize(24 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Values outside 0..25 are shown as the nearest end.
     */
    public void setProgress(int progress) {
        // For example, -3 shows as 0 and 40 shows as 25.
        this.progress = Math.max(0, Math.min(MAX, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Half the stroke width is inset on each side so the stroke's outer edge stays inside the
        // view.
        float inset = ringPaint.getStrokeWidth() / 2;
        // The smaller side sets the diameter, and the circle is centred along the longer side.
        float size = Math.min(getWidth(), getHeight());
        float left = (getWidth() - size) / 2 + inset;
        float top = (getHeight() - size) / 2 + inset;
        oval.set(left, top, left + size - 2 * inset, top + size - 2 * inset);
        canvas.drawArc(oval, 0, 360, false, ringPaint);
        // Starts at -90 degrees (the top) and sweeps clockwise. The float multiply avoids integer
        // division: progress 10 gives 360 * 10 / 25 = 144 degrees.
        canvas.drawArc(oval, -90, 360f * progress / MAX, false, arcPaint);
        // Ascent is negative and descent is positive, so subtracting half their sum moves the
        // baseline down to centre the digits vertically.
        float baseline = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(String.valueOf(progress), getWidth() / 2f, baseline, textPaint);
    }
}
