/*
 * A ProgressBar subclass that paints a caller-set label in black, at 14 scaled pixels, after
 * drawing the bar itself.
 */
package com.peldeto.ngage.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * A horizontal progress bar that draws its text over the bar.
 */
public class LKTextProgressBar extends ProgressBar {
    private String text = "";
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LKTextProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
    }

    /**
     * Invalidates so that the new text is drawn on the next frame.
     */
    public synchronized void setText(String text) {
        this.text = text;
        invalidate();
    }

    public String getText() {
        return text;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // ascent is negative, so this centers the text vertically: height 60, ascent -30 and
        // descent 8 give a baseline of 30 + 11 = 41.
        canvas.drawText(text, getPaddingLeft() + 8, getHeight() / 2 - (paint.descent() + paint.ascent()) / 2, paint);
    }
}
