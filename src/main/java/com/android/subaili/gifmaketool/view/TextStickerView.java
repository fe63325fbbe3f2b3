/*
 * Draws one text label centred on a movable point, with an optional outline and a round delete
 * mark at the outline's top-right corner. It turns touches into drags, delete taps and double
 * taps. getTextBox is the single source of geometry: drawing, hit tests and the drag clamp all
 * rebuild the box from the current text, paint and centre. A change of text, size or typeface
 * therefore moves all three together. setViewMaxSize must come before any drag, because the clamp
 * in moveBy reads the bounds it sets, and until then they are all 0.
 */
package com.android.subaili.gifmaketool.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * A line of text over the video. It can be dragged within the area set by setViewMaxSize; the
 * help box around it carries a delete mark at its top right. A double tap on the text reports to
 * the double-click listener, a tap on the delete mark to the delete listener.
 */
public class TextStickerView extends View {
    /**
     * Its size, colour and typeface also set the box size through getTextBox.
     */
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Shared by the outline, the red disc and the cross; onDraw sets its style and colour again
     * before each part, so the order of those calls matters.
     */
    private final Paint mBoxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Screen density, which turns the 28, 8, 10 and 2 used below from dp into pixels; at density 2
     * the text is 56 px tall.
     */
    private final float mDensity;
    private final GestureDetector mGestureDetector;
    private String mText;
    private boolean mShowHelpBox = true;
    private boolean mDragging;
    /**
     * Set by the first setViewMaxSize; after that, later calls keep the position and only clamp
     * it.
     */
    private boolean mPlaced;
    /**
     * Centre of the text box in this view's pixels; every other coordinate is derived from it.
     */
    private float mCenterX;
    private float mCenterY;
    /**
     * Pointer position at the previous event of the current drag, so each move applies only the
     * change since then.
     */
    private float mLastX;
    private float mLastY;
    private int mMaxLeft;
    private int mMaxTop;
    private int mMaxRight;
    private int mMaxBottom;
    private OnDoubleClickListener mOnDoubleClickListener;
    private OnDeleteClickListener mOnDeleteClickListener;

    public interface OnDoubleClickListener {
        void onDoubleClick(View view);
    }

    public interface OnDeleteClickListener {
        void onDeleteClick(View view);
    }

    public TextStickerView(Context context) {
        this(context, null);
    }

    public TextStickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = context.getResources().getDisplayMetrics().density;
        mTextPaint.setTextSize(28 * mDensity);
        mTextPaint.setColor(Color.WHITE);
        mBoxPaint.setStrokeWidth(2 * mDensity);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (getTextBox().contains(e.getX(), e.getY()) && mOnDoubleClickListener != null) {
                    mOnDoubleClickListener.onDoubleClick(TextStickerView.this);
                }
                return true;
            }
        });
    }

    public void setOnDoubleClickListener(OnDoubleClickListener listener) {
        mOnDoubleClickListener = listener;
    }

    public void setOnDeleteClickListener(OnDeleteClickListener listener) {
        mOnDeleteClickListener = listener;
    }

    public void setText(String text) {
        mText = text;
        invalidate();
    }

    public String getText() {
        return mText;
    }

    public void setTextColor(int color) {
        mTextPaint.setColor(color);
        invalidate();
    }

    public void setTypeface(Typeface typeface) {
        mTextPaint.setTypeface(typeface);
        invalidate();
    }

    public void setShowHelpBox(boolean show) {
        mShowHelpBox = show;
        invalidate();
    }

    // The area the text may be moved in, in this view's pixels
    public void setViewMaxSize(int width, int height, int left, int top) {
        // Stores the area as edges: width 300 and left 20 give mMaxLeft 20 and mMaxRight 320.
        mMaxLeft = left;
        mMaxTop = top;
        mMaxRight = left + width;
        mMaxBottom = top + height;
        // Only the first call centres the text in the area; a later call, for instance after a
        // resize, keeps the text where it is.
        if (!mPlaced) {
            mCenterX = left + width / 2f;
            mCenterY = top + height / 2f;
            mPlaced = true;
        }
        // A zero move applies the clamp again, so text that no longer fits the new area is pulled
        // back inside it.
        moveBy(0, 0);
    }

    // Moves the text, keeping its box inside the area where it fits
    private void moveBy(float dx, float dy) {
        RectF box = getTextBox();
        float halfWidth = box.width() / 2;
        float halfHeight = box.height() / 2;
        // Clamps the centre, not the edges: with an area from 0 to 300 and a box 100 wide, the
        // centre stays within 50 to 250. When the box is wider than the area, max wins and the
        // box's left edge sits on mMaxLeft.
        mCenterX = Math.max(mMaxLeft + halfWidth, Math.min(mCenterX + dx, mMaxRight - halfWidth));
        mCenterY = Math.max(mMaxTop + halfHeight, Math.min(mCenterY + dy, mMaxBottom - halfHeight));
        invalidate();
    }

    private RectF getTextBox() {
        // Null text counts as empty, which gives a box of padding only (16 dp wide), so hit tests
        // still have a box.
        String text = mText == null ? "" : mText;
        Rect bounds = new Rect();
        mTextPaint.getTextBounds(text, 0, text.length(), bounds);
        float padding = 8 * mDensity;
        float halfWidth = bounds.width() / 2f + padding;
        // The height comes from the font's ascent and descent rather than the glyph bounds, so "a"
        // and "Ág" get the same box height and the box doesn't jump as the text changes.
        float halfHeight = (mTextPaint.descent() - mTextPaint.ascent()) / 2 + padding;
        return new RectF(mCenterX - halfWidth, mCenterY - halfHeight, mCenterX + halfWidth, mCenterY + halfHeight);
    }

    private float getDeleteRadius() {
        // Radius of the delete mark, 10 dp, so 20 px at density 2; touches within twice this
        // distance count as hits.
        return 10 * mDensity;
    }

    // No size of its own: it takes the size of the video it lies over
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize with 0 yields the parent's size only for an exact spec; wrap_content or an
        // unspecified spec gives 0, so the parent must give it an exact size.
        setMeasuredDimension(resolveSize(0, widthMeasureSpec), resolveSize(0, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Empty text draws nothing, not even the help box.
        if (mText == null || mText.isEmpty()) {
            return;
        }
        RectF box = getTextBox();
        // ascent is negative, so this centres the font's line on mCenterY: ascent -40 and descent
        // 10 give a baseline at mCenterY + 15.
        float baseline = mCenterY - (mTextPaint.descent() + mTextPaint.ascent()) / 2;
        // Starts after the same padding that getTextBox adds, so the text sits inside its outline.
        canvas.drawText(mText, box.left + 8 * mDensity, baseline, mTextPaint);
        if (mShowHelpBox) {
            mBoxPaint.setStyle(Paint.Style.STROKE);
            mBoxPaint.setColor(Color.WHITE);
            canvas.drawRect(box, mBoxPaint);
            mBoxPaint.setStyle(Paint.Style.FILL);
            mBoxPaint.setColor(Color.RED);
            // The disc is centred on the outline's corner, so half of it lies outside the box.
            canvas.drawCircle(box.right, box.top, getDeleteRadius(), mBoxPaint);
            mBoxPaint.setColor(Color.WHITE);
            // The cross reaches half the radius each way, which keeps it inside the red disc.
            float d = getDeleteRadius() / 2;
            canvas.drawLine(box.right - d, box.top - d, box.right + d, box.top + d, mBoxPaint);
            canvas.drawLine(box.right - d, box.top + d, box.right + d, box.top - d, mBoxPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        RectF box = getTextBox();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                float dx = event.getX() - box.right;
                float dy = event.getY() - box.top;
                // The hit test uses twice the drawn radius (distance squared against 4r²), so at
                // density 2 a touch within 40 px of the corner hits. It runs before the box test,
                // so a touch that is on both the mark and the box deletes rather than drags. The
                // mark counts only while the help box shows.
                if (mShowHelpBox && dx * dx + dy * dy <= getDeleteRadius() * getDeleteRadius() * 4) {
                    if (mOnDeleteClickListener != null) {
                        mOnDeleteClickListener.onDeleteClick(this);
                    }
                    // Returning before the gesture detector keeps a delete tap out of double-tap
                    // detection.
                    return true;
                }
                mDragging = box.contains(event.getX(), event.getY());
                if (!mDragging) {
                    // Touches outside the text reach the views below
                    return false;
                }
                // Touching the text brings the help box back if it was hidden.
                setShowHelpBox(true);
                mLastX = event.getX();
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (mDragging) {
                    // Moves by the change since the last event, clamped, so a pointer dragged past
                    // the area leaves the text at the edge while mLastX and mLastY keep following
                    // the finger.
                    moveBy(event.getX() - mLastX, event.getY() - mLastY);
                    mLastX = event.getX();
                    mLastY = event.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Ends the drag; later moves are ignored until a new down inside the box.
                mDragging = false;
                break;
        }
        // Every event this view keeps, moves included, goes to the detector, which needs the down
        // and up pairs to recognise a double tap.
        mGestureDetector.onTouchEvent(event);
        return true;
    }
}
