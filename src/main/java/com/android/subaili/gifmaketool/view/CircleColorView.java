/*
 * Draws a colour swatch sized to the view. setCircleColor and setCircleSelected only store a value
 * and invalidate, and onDraw paints from that stored state.
 */
package com.android.subaili.gifmaketool.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A colour choice: a filled circle, ringed when it is the selected one.
 */
public class CircleColorView extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mColor = Color.WHITE;
    private boolean mCircleSelected;

    public CircleColorView(Context context) {
        this(context, null);
    }

    public CircleColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCircleColor(int color) {
        mColor = color;
        invalidate();
    }

    public void setCircleSelected(boolean selected) {
        mCircleSelected = selected;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The radius fits the shorter side, and a fifth of it is kept for the ring: for a 100 px
        // square, radius 50 and ring 10 give a grey disc of radius 40 and a colour disc of 38.
        float radius = Math.min(cx, cy);
        float ring = radius / 5;

        mPaint.setStyle(Paint.Style.FILL);
        // A grey edge keeps light colours visible on a light background
        mPaint.setColor(Color.GRAY);
        canvas.drawCircle(cx, cy, radius - ring, mPaint);
        mPaint.setColor(mColor);
        canvas.drawCircle(cx, cy, radius - ring - 2, mPaint);
        if (mCircleSelected) {
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(ring / 2);
            mPaint.setColor(0xFFFF9800);
            // Centred at radius - ring/4 with width ring/2, so in the 100 px example the ring
            // covers radii 45 to 50, outside the swatch.
            canvas.drawCircle(cx, cy, radius - ring / 4, mPaint);
        }
    }
}
