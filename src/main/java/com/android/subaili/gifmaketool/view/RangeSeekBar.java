/*
 * Keeps two selected values and maps them to and from x positions along the padded track. Drawing
 * and touch both go through clamp, valueToX and xToValue. On ACTION_DOWN a touch picks the nearer
 * thumb; MOVE and UP move that thumb while keeping it at least one second from the other, and
 * report each change to the listener.
 */
package com.android.subaili.gifmaketool.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar with two thumbs selecting a range of whole seconds. The bar spans the range values (set by
 * setRangeValues, or 0 to the custom maximum); no thumb goes past the custom maximum, the video's
 * length. The track lies between the left and right padding.
 */
public class RangeSeekBar extends View {
    private static final int THUMB_NONE = 0;
    private static final int THUMB_MIN = 1;
    private static final int THUMB_MAX = 2;

    private int mAbsoluteMinValue = 0;
    private int mAbsoluteMaxValue = 0;
    /**
     * Starts at Integer.MAX_VALUE so that clamp is bounded only by the range values until
     * setCustomMaxValue is called.
     */
    private int mCustomMaxValue = Integer.MAX_VALUE;
    private int mSelectedMinValue;
    private int mSelectedMaxValue;
    private int mPressedThumb = THUMB_NONE;
    private final float mDensity;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnRangeSeekBarChangeListener mListener;

    public interface OnRangeSeekBarChangeListener {
        void onRangeSeekBarValuesChanged(RangeSeekBar bar, int minValue, int maxValue);
    }

    public RangeSeekBar(Context context) {
        this(context, null);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = context.getResources().getDisplayMetrics().density;
        // 16 dp side padding is added only when the layout set none, so the thumbs and their
        // labels have room at the ends.
        if (getPaddingLeft() == 0 && getPaddingRight() == 0) {
            int padding = (int) (16 * mDensity);
            setPadding(padding, getPaddingTop(), padding, getPaddingBottom());
        }
        mPaint.setTextSize(12 * mDensity);
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener listener) {
        mListener = listener;
    }

    public void setRangeValues(int minValue, int maxValue) {
        mAbsoluteMinValue = minValue;
        mAbsoluteMaxValue = maxValue;
        invalidate();
    }

    /**
     * Also sets the bar's upper end; a later setRangeValues can widen the bar again while clamp
     * still caps values here.
     */
    public void setCustomMaxValue(int maxValue) {
        mCustomMaxValue = maxValue;
        mAbsoluteMaxValue = maxValue;
        invalidate();
    }

    /**
     * Stored unclamped; the getters and onDraw clamp it, so a value outside the range shows at the
     * nearest end.
     */
    public void setSelectedMinValue(int value) {
        mSelectedMinValue = value;
        invalidate();
    }

    public void setSelectedMaxValue(int value) {
        mSelectedMaxValue = value;
        invalidate();
    }

    public int getSelectedMinValue() {
        return clamp(mSelectedMinValue);
    }

    public int getSelectedMaxValue() {
        return clamp(mSelectedMaxValue);
    }

    private int clamp(int value) {
        // With range 0..20 and custom maximum 12, 15 becomes 12 and -3 becomes 0.
        return Math.max(mAbsoluteMinValue, Math.min(value, Math.min(mAbsoluteMaxValue, mCustomMaxValue)));
    }

    private float valueToX(int value) {
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        int range = mAbsoluteMaxValue - mAbsoluteMinValue;
        // An empty or inverted range puts every value at the left padding instead of dividing by
        // zero; with a 300 px track, left padding 48 and range 0..10, value 5 maps to 48 + 150 =
        // 198.
        return getPaddingLeft() + (range <= 0 ? 0 : width * (value - mAbsoluteMinValue) / range);
    }

    private int xToValue(float x) {
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float ratio = width <= 0 ? 0 : (x - getPaddingLeft()) / width;
        // Inverse of valueToX, rounded to whole seconds: with the same numbers, x = 200 gives
        // ratio 152/300 ≈ 0.507, so 5.07 rounds to 5.
        return clamp(Math.round(mAbsoluteMinValue + ratio * (mAbsoluteMaxValue - mAbsoluteMinValue)));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float y = getHeight() / 2f;
        float minX = valueToX(getSelectedMinValue());
        float maxX = valueToX(getSelectedMaxValue());
        float radius = 8 * mDensity;

        mPaint.setStrokeWidth(4 * mDensity);
        mPaint.setColor(Color.LTGRAY);
        canvas.drawLine(getPaddingLeft(), y, getWidth() - getPaddingRight(), y, mPaint);
        mPaint.setColor(0xFFFF9800);
        canvas.drawLine(minX, y, maxX, y, mPaint);
        canvas.drawCircle(minX, y, radius, mPaint);
        canvas.drawCircle(maxX, y, radius, mPaint);

        mPaint.setColor(Color.DKGRAY);
        canvas.drawText(getSelectedMinValue() + "s", minX, y - 2 * radius, mPaint);
        canvas.drawText(getSelectedMaxValue() + "s", maxX, y + 3 * radius, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                float toMin = Math.abs(event.getX() - valueToX(getSelectedMinValue()));
                float toMax = Math.abs(event.getX() - valueToX(getSelectedMaxValue()));
                // A tie, including both thumbs at the same spot, goes to the max thumb.
                mPressedThumb = toMin < toMax ? THUMB_MIN : THUMB_MAX;
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                int value = xToValue(event.getX());
                // The range keeps at least one second
                if (mPressedThumb == THUMB_MIN) {
                    // Compares against the clamped other value, so with the max at 4, dragging the
                    // min thumb to 7 stops it at 3.
                    mSelectedMinValue = Math.min(value, getSelectedMaxValue() - 1);
                } else if (mPressedThumb == THUMB_MAX) {
                    mSelectedMaxValue = Math.max(value, getSelectedMinValue() + 1);
                }
                // The listener is called on every MOVE and on UP, with clamped values, even when
                // nothing changed.
                if (mPressedThumb != THUMB_NONE && mListener != null) {
                    mListener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    mPressedThumb = THUMB_NONE;
                }
                invalidate();
                break;
            case MotionEvent.ACTION_CANCEL:
                mPressedThumb = THUMB_NONE;
                break;
        }
        // Returning true for every action keeps the rest of the gesture coming to this view.
        return true;
    }
}
