/*
 * Draws a red crop rectangle with corner marks and a rule-of-thirds grid, and lets the user
 * reshape it by touch, either freely or locked to a fixed width-to-height ratio. The host sets the
 * movement limits with setViewMaxSize, the starting rectangle with setViewSize and the ratio mode
 * with setCanvasValue. On touch-down, checkNear picks the corner, side or interior that was
 * grabbed, and the current edges are copied into the Interval anchor fields. Each move event runs
 * startMove, which rewrites the four crop fields, then requests a redraw. onDraw clamps the
 * rectangle through getClipRect, reports it to the listener and paints it.
 */
package com.android.subaili.gifmaketool.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * All coordinates are int view pixels. The four crop edge fields are read by drawing and hit
 * testing. They are written by init, setViewSize, the touch handling and the clamping inside
 * getClipRect.
 */
public class VideoCropView extends View {
    /**
     * With the three fields below, this forms the crop rectangle as left, top, right and bottom
     * edges. getClipRect treats a right or bottom edge of 0 as unset and replaces it with the full
     * bound.
     */
    private int mStartCropX;                                //裁剪后的左边距，相对于View
    private int mStartCropY;                                //裁剪后的上边距，相对于View
    private int mEndCropX;                                  //裁剪后的右边距，相对于View
    private int mEndCropY;                                  //裁剪后的下边距，相对于View
    /**
     * Set on touch-down and, for interior drags, after every move, so each move applies only the
     * distance since the previous event.
     */
    private int mStartX;                                    //手指的X轴位置
    private int mStartY;                                    //手指的Y轴位置
    /**
     * Set by setViewMaxSize to the given left plus OFFSET. getClipRect and checkMove keep the
     * crop's left edge at or to the right of it.
     */
    private int mMaxLeft;                                   //左边界校准

    private int mMaxTop;                                    //上边界校准

    /**
     * Holds a right-edge coordinate, width plus left minus OFFSET, which getClipRect and checkMove
     * use as the rightmost position of the crop. The ratio modes also scale it to cap the crop's
     * height, for example to two thirds of it in mode 3.
     */
    private int mMaxWidth;                                  //右边界校准

    /**
     * Bottom-edge coordinate, height plus top minus OFFSET. It limits the crop's bottom edge in
     * getClipRect and checkMove.
     */
    private int mMaxHeight;                                 //下边界校准

    private Paint mPalaceBorderPaint;                       //边缘画笔

    /**
     * Starts fully transparent. onTouchEvent raises its alpha on touch-down and drops it back to
     * zero on release, so the grid lines show only while a finger is down.
     */
    private Paint mGuidelinePaint;                          //裁剪区域九宫格的画笔

    private Paint mCornerPaint;                             //四个角

    /**
     * Chosen once per gesture by checkNear on touch-down and kept for every following move. A drag
     * therefore keeps acting on the same handle even after the finger leaves that handle's hit
     * zone.
     */
    private Edge mCurrEdge;                                 //获取当前操作的边界范围，例如获取左边还是右边边界范围

    /**
     * Read by drawCorners as how far each corner line reaches in from the rectangle edge. It is
     * set once in init from CORNER_LENGTH.
     */
    private float mCornerLength;                            //四角的边界

    /**
     * The four Interval fields are the anchors the ratio modes measure finger distance from.
     * Touch-down copies the crop edges into them, and each ratio-locked branch writes its new
     * edges back, so the next move event is measured from the last result.
     */
    private int mStartIntervalX;                            //变化之后记录的左边距，相对于View

    private int mStartIntervalY;                            //变化之后记录的上边距，相对于View

    private int mEndIntervalX;                              //变化之后记录的右边距，相对于View

    private int mEndIntervalY;                              //变化之后记录的下边距，相对于View

    /**
     * 0 means free resizing, and 1 to 5 select the ratio-locked branches in startMove. Any other
     * value matches no branch, so drags, including interior drags, then leave the rectangle
     * unchanged.
     */
    private int mCurrCanvas;                                //当前的画布，选择不同大小的比例

    /**
     * Flips each time an uneven ratio step has a leftover pixel. When true, the extra pixel goes
     * to the top or left edge; when false, to the bottom or right edge. Over successive moves the
     * rounding therefore alternates between the two sides.
     */
    private boolean mRemainder;                              //记录是否除尽

    /**
     * LEFT_TOP through LEFT_BOTTOM are corner handles, LEFT through BOTTOM are single sides, and
     * CENTER is the interior, which moves the whole rectangle.
     */
    private enum Edge {                                     //区域相对于View的枚举类型
        LEFT_TOP,RIGHT_TOP,RIGHT_BOTTOM,LEFT_BOTTOM,LEFT,RIGHT,TOP,BOTTOM,CENTER
    }

    private static final int BORDER_WIDTH = 7;              //边界线的宽

    private static final int CORNER_WIDTH = 7;              //四个角的线宽

    private static final int GUIDELINE_WIDTH = 3;           //九宫格线的宽

    private static final int CORNER_LENGTH = 80;            //四个角的线长度

    /**
     * Each corner line starts this far past the axis of its partner line, so the two 7-pixel
     * strokes overlap at the joint rather than leaving a notch.
     */
    private static final int CORNER_OFFSET = 3;             //四个角的线Z字型的盾的距离

    /**
     * How far the corner marks sit inside the rectangle's edges, so they are drawn within the crop
     * area.
     */
    private static final int CORNER_THICKNESS = 20;         //四个角距离边距的长度

    /**
     * Inset that setViewMaxSize applies on every side, keeping the crop at least this far inside
     * the area passed in.
     */
    private static final int OFFSET = 4;                    //View距离边界的距离

    /**
     * Hit tolerance in pixels used by checkNear. A touch closer than this to an edge line on the
     * tested axis grabs that edge.
     */
    private static final int ACCURACY = 80;                 //移动误差允许范围

    /**
     * Smallest width or height, in pixels, that a resize may leave. A move that would reach this
     * size or less is ignored rather than clamped. The side drags of modes 2 to 5 use their own
     * larger width limits instead.
     */
    private static final int MINCROPVIEW = 100;             //不允许越界的标准

    /**
     * Optional. When set, it receives the clamped rectangle on every draw.
     */
    private onLocationListener locationListener;            //获取裁剪后左边距等监听器


    /**
     * All three constructors delegate to init, so every creation path starts with the same paints
     * and an all-zero rectangle.
     */
    public VideoCropView(Context context) {
        super(context);
        init();
    }

    public VideoCropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VideoCropView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Zeroes the rectangle, which getClipRect later expands to the full limits, selects free mode
     * and the interior handle, and builds the three red stroke paints.
     */
    private void init(){
        mStartCropX = 0;
        mStartCropY = 0;
        mEndCropX = 0;
        mEndCropY = 0;
        mCurrCanvas = 0;
        // The first uneven split gives its extra pixel to the top or left edge.
        mRemainder = true;
        mCurrEdge = Edge.CENTER;

        mPalaceBorderPaint = new Paint();
        mPalaceBorderPaint.setStyle(Paint.Style.STROKE);
        mPalaceBorderPaint.setStrokeWidth(BORDER_WIDTH);
        mPalaceBorderPaint.setColor(Color.RED);

        mGuidelinePaint = new Paint();
        mGuidelinePaint.setStyle(Paint.Style.STROKE);
        mGuidelinePaint.setStrokeWidth(GUIDELINE_WIDTH);
        mGuidelinePaint.setColor(Color.RED);
        // Must follow setColor, because setColor also sets alpha and Color.RED is opaque;
        // reversing the order would show the grid permanently.
        mGuidelinePaint.setAlpha(0);

        mCornerPaint = new Paint();
        mCornerPaint.setStyle(Paint.Style.STROKE);
        mCornerPaint.setStrokeWidth(CORNER_WIDTH);
        mCornerPaint.setColor(Color.RED);

        mCornerLength = CORNER_LENGTH;
    }

    /**
     * Redraws the whole overlay from the crop fields on every invalidate, including the one after
     * each move event.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // getClipRect runs first because it also clamps the crop fields in place, so the listener
        // and the three drawing calls all see the bounded rectangle.
        Rect rect = getClipRect();
        // Called on every redraw, so during a drag the listener receives a stream of updates, one
        // per move event.
        if (locationListener != null){
            locationListener.locationRect(mStartCropX,mStartCropY,mEndCropX,mEndCropY);
        }
        // Clears the canvas to fully transparent with the CLEAR mode, so the view shows only the
        // outline and marks drawn below.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        // Drawn in the order border, grid, corners, so the corner marks land on top.
        drawBorder(canvas,mPalaceBorderPaint,rect);

        drawGuidelines(canvas,rect);

        drawCorners(canvas,rect);
    }

    /**
     * Outlines the crop rectangle. A stroke is centred on its path, so half of the 7-pixel line
     * falls outside the rectangle.
     */
    private void drawBorder(Canvas canvas,Paint paint,Rect rect){
        canvas.drawRect(rect.left,rect.top,rect.right,rect.bottom,paint);

    }

    /**
     * Draws two lines per corner, forming an L set CORNER_THICKNESS inside the rectangle. For
     * example, with left 100 and top 200, the top-left vertical line runs from (120, 217) to (120,
     * 280) and the horizontal one from (117, 220) to (180, 220), each ending mCornerLength from
     * the rectangle edge.
     */
    private void drawCorners(Canvas canvas,Rect rect){
        float left = rect.left;
        float top = rect.top;
        float right = rect.right;
        float bottom = rect.bottom;

        // In each corner the vertical line is drawn first, then the horizontal one.
        canvas.drawLine(
                left + CORNER_THICKNESS,
                top + CORNER_THICKNESS - CORNER_OFFSET,
                left + CORNER_THICKNESS,
                top + mCornerLength, mCornerPaint);
        canvas.drawLine(
                left + CORNER_THICKNESS - CORNER_OFFSET,
                top + CORNER_THICKNESS,
                left + mCornerLength,
                top + CORNER_THICKNESS, mCornerPaint);

        // Right-side corners mirror the left ones by subtracting from right, and the bottom
        // corners mirror the top ones by subtracting from bottom. The offset sign flips with them,
        // so the overlap stays at the joint.
        canvas.drawLine(
                right - CORNER_THICKNESS,
                top + CORNER_THICKNESS - CORNER_OFFSET,
                right - CORNER_THICKNESS,
                top + mCornerLength, mCornerPaint);
        canvas.drawLine(
                right - CORNER_THICKNESS + CORNER_OFFSET,
                top + CORNER_THICKNESS,
                right - mCornerLength,
                top + CORNER_THICKNESS,
                mCornerPaint);

        canvas.drawLine(
                left + CORNER_THICKNESS,
                bottom - CORNER_THICKNESS + CORNER_OFFSET,
                left + CORNER_THICKNESS,
                bottom - mCornerLength,
                mCornerPaint);
        canvas.drawLine(
                left + CORNER_THICKNESS - CORNER_OFFSET,
                bottom - CORNER_THICKNESS,
                left + mCornerLength,
                bottom - CORNER_THICKNESS,
                mCornerPaint);

        canvas.drawLine(
                right - CORNER_THICKNESS,
                bottom - CORNER_THICKNESS + CORNER_OFFSET,
                right - CORNER_THICKNESS,
                bottom - mCornerLength,
                mCornerPaint);
        canvas.drawLine(
                right - CORNER_THICKNESS + CORNER_OFFSET,
                bottom - CORNER_THICKNESS,
                right - mCornerLength,
                bottom - CORNER_THICKNESS,
                mCornerPaint);
    }

    /**
     * Splits the rectangle into thirds with two vertical and two horizontal lines. For example, a
     * crop from x 100 to 400 gets lines at 200 and 300. The lines are drawn even when the paint is
     * transparent, so the paint's alpha alone decides whether they show.
     */
    private void drawGuidelines(Canvas canvas,Rect rect){
        float left = rect.left;
        float top = rect.top;
        float right = rect.right;
        float bottom = rect.bottom;

        // Float division keeps the thirds exact even when the width is not a multiple of 3.
        float oneThirdCropWidth = (right - left)/3;
        float x = left + oneThirdCropWidth;
        canvas.drawLine(x,top,x,bottom,mGuidelinePaint);
        x = right - oneThirdCropWidth;
        canvas.drawLine(x,top,x,bottom,mGuidelinePaint);

        float oneThirdCropHeight = (bottom - top)/3;
        float y = top + oneThirdCropHeight;
        canvas.drawLine(left,y,right,y,mGuidelinePaint);
        y = bottom - oneThirdCropHeight;
        canvas.drawLine(left,y,right,y,mGuidelinePaint);
    }

    /**
     * Clamps the crop fields in place, then returns a new Rect copied from them, so calling it
     * also rewrites the fields. Start edges are only raised to the lower limits. End edges at zero
     * or below, or past the upper limits, snap to those limits, so a never-set rectangle becomes
     * the whole bounded area.
     */
    public Rect getClipRect(){
        Rect rect = new Rect();
        if (mStartCropX <= mMaxLeft)
            mStartCropX = mMaxLeft;
        if (mStartCropY <= mMaxTop)
            mStartCropY = mMaxTop;
        // Zero counts as unset. After init, and until setViewSize supplies the end edges, the
        // rectangle reaches mMaxWidth and mMaxHeight. With setViewMaxSize(1000, 600, 40, 100) it
        // becomes 44, 104, 1036, 696.
        if (mEndCropX <= 0 || mEndCropX > mMaxWidth)
            mEndCropX = mMaxWidth;
        if (mEndCropY <= 0 || mEndCropY > mMaxHeight)
            mEndCropY = mMaxHeight;

        rect.left = mStartCropX;
        rect.right = mEndCropX;
        rect.top  = mStartCropY;
        rect.bottom  = mEndCropY;
        return rect;
    }

    /**
     * Handles a single-finger gesture: down picks the handle and takes a snapshot of the
     * rectangle, move reshapes it through startMove, and up hides the grid. Any other action value
     * matches no case and is ignored.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x;
        int y;
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                // The grid shows at full opacity from the next redraw. Nothing is invalidated
                // here, so that redraw comes with the first move.
                mGuidelinePaint.setAlpha(0xFF);
                mStartX = (int) event.getX();
                mStartY = (int) event.getY();
                // Copies the current edges into the anchors. The ratio branches measure every move
                // against these anchors, not against the live edges.
                mStartIntervalX = mStartCropX;
                mStartIntervalY = mStartCropY;
                mEndIntervalX = mEndCropX;
                mEndIntervalY = mEndCropY;
                // The handle is decided here, once, and reused for the whole gesture.
                mCurrEdge = checkNear(mStartX,mStartY);
                break;
            case MotionEvent.ACTION_UP:
                mGuidelinePaint.setAlpha(0x00);
                // Redraws so the grid, now transparent again, disappears.
                postInvalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                // Passes the absolute finger position, not a delta. startMove uses it as the new
                // edge position, or, for CENTER, subtracts the last stored position itself.
                x = (int) event.getX();
                y = (int) event.getY();
                startMove(mCurrCanvas,mCurrEdge,x,y);
                postInvalidate();
                break;

        }
        // Consumes every event, including ACTION_DOWN, so the view keeps receiving the rest of the
        // gesture.
        return true;
    }

    /**
     * Applies one move event according to the ratio mode and the grabbed handle. Free mode sets
     * edges straight to the finger. Modes 1 to 5 lock width to height at 1:1, 2:1, 3:2, 4:3 and
     * 16:9, deriving the dependent edges from the distance between the finger and the Interval
     * anchors, with integer division truncating fractions. The ratio branches also cap the size
     * using mMaxWidth.
     */
    private void startMove(int currCanvas,Edge edge,int x,int y){
        switch (currCanvas){
            // Free mode: each grabbed side follows the finger on its own axis, and a corner
            // follows it on both axes, as long as the remaining width or height stays above
            // MINCROPVIEW.
            case 0:
                switch (edge){
                    case LEFT_TOP:
                        // For example, with the right edge at 500, a finger at x 420 leaves 80
                        // pixels, which is not more than 100. The left edge stays where it is,
                        // while the top edge can still move.
                        if (mEndCropX - x > MINCROPVIEW)
                            mStartCropX = x;
                        if (mEndCropY - y > MINCROPVIEW)
                            mStartCropY = y;
                        postInvalidate();
                        break;
                    case RIGHT_TOP:
                        if (x - mStartCropX > MINCROPVIEW)
                            mEndCropX = x;
                        if (mEndCropY - y > MINCROPVIEW)
                            mStartCropY = y;
                        break;
                    case RIGHT_BOTTOM:
                        if (x - mStartCropX > MINCROPVIEW)
                            mEndCropX = x;
                        if (y - mStartCropY > MINCROPVIEW)
                            mEndCropY = y;
                        break;
                    case LEFT_BOTTOM:
                        if (mEndCropX - x > MINCROPVIEW)
                            mStartCropX = x;
                        if (y - mStartCropY > MINCROPVIEW)
                            mEndCropY = y;
                        break;
                    case LEFT:
                        if (mEndCropX - x > MINCROPVIEW)
                            mStartCropX = x;
                        break;
                    case RIGHT:
                        if (x - mStartCropX > MINCROPVIEW)
                            mEndCropX = x;
                        break;
                    case TOP:
                        if (mEndCropY - y > MINCROPVIEW)
                            mStartCropY = y;
                        break;
                    case BOTTOM:
                        if (y - mStartCropY > MINCROPVIEW)
                            mEndCropY = y;
                        break;
                    case CENTER:
                        // Moves the rectangle by the distance since the previous event, then
                        // stores this position as the new reference, so the next event applies
                        // only its own step.
                        checkMove(x - mStartX, y - mStartY);
                        mStartX = x;
                        mStartY = y;
                        break;
                }
                break;
            // Mode 3 keeps the height at two thirds of the width.
            case 3:
                switch (edge) {
                    case LEFT_TOP:
                        // Both remaining sizes must exceed MINCROPVIEW at the raw finger position
                        // before anything moves.
                        if (mEndCropX - x > MINCROPVIEW && mEndCropY - y > MINCROPVIEW) {
                            // Caps the height at two thirds of mMaxWidth, so the matching 3:2
                            // width stays within mMaxWidth. With mMaxWidth 900, the top cannot go
                            // more than 600 above the bottom.
                            if (mEndCropY - y > 2 * mMaxWidth / 3)
                                y = mEndCropY - 2 * mMaxWidth / 3;
                            // Whichever axis the finger has moved less along since the anchor
                            // drives the move, and the other edge is derived from it. Example:
                            // anchors (100, 100), finger (130, 150). Since 30 is less than 50,
                            // left becomes 130 and top becomes 100 + 2*30/3 = 120, narrowing the
                            // box by 30 and shortening it by 20.
                            if (Math.abs(x-mStartIntervalX) < Math.abs(y-mStartIntervalY)){
                                mStartCropX = x;
                                mStartCropY = mStartIntervalY + 2 * (x - mStartIntervalX) / 3;
                            }else {
                                mStartCropX = mStartIntervalX + 3 * (y - mStartIntervalY) / 2;
                                mStartCropY = y;
                            }
                            // Moves the anchors to the result, so the next event's distance is
                            // measured from here rather than from where the gesture began.
                            mStartIntervalX = mStartCropX;
                            mStartIntervalY = mStartCropY;
                        }
                        break;
                    case RIGHT_TOP:
                        if (x - mStartCropX > MINCROPVIEW && mEndCropY - y > MINCROPVIEW) {
                            if (mEndCropY - y > 2 * mMaxWidth / 3)
                                y = mEndCropY - 2 * mMaxWidth / 3;
                            // The same rule mirrored for the top-right corner: moving the right
                            // edge left by d moves the top down by 2d/3.
                            if (Math.abs(x-mEndIntervalX) < Math.abs(mStartIntervalY-y)){
                                mEndCropX = x;
                                mStartCropY = mStartIntervalY + 2 * (mEndIntervalX - x) / 3;
                            }else {
                                mEndCropX = mEndIntervalX - 3 * (y - mStartIntervalY) / 2;
                                mStartCropY = y;
                            }
                            mEndIntervalX = mEndCropX;
                            mStartIntervalY = mStartCropY;
                        }
                        break;
                    case RIGHT_BOTTOM:
                        if (x - mStartCropX > MINCROPVIEW && y - mStartCropY > MINCROPVIEW) {
                            // Caps the bottom so the height stays within two thirds of mMaxWidth
                            // below the current top.
                            if (y > 2 * mMaxWidth / 3 + mStartCropY)
                                y = 2 * mMaxWidth / 3 + mStartCropY;
                            if (Math.abs(mEndIntervalX-x) < Math.abs(mEndIntervalY-y)){
                                mEndCropX = x;
                                mEndCropY = mEndIntervalY - 2 * (mEndIntervalX - x) / 3;
                            }else {
                                mEndCropX = mEndIntervalX - 3 * (mEndIntervalY - y) / 2;
                                mEndCropY = y;
                            }
                            mEndIntervalX = mEndCropX;
                            mEndIntervalY = mEndCropY;
                        }
                        break;
                    case LEFT_BOTTOM:
                        if (mEndCropX - x > MINCROPVIEW && y -mStartCropY > MINCROPVIEW) {
                            if (y > 2 * mMaxWidth / 3 + mStartCropY)
                                y = 2 * mMaxWidth / 3 + mStartCropY;
                            if (Math.abs(x-mStartIntervalX) < Math.abs(mEndIntervalY-y)){
                                mStartCropX = x;
                                mEndCropY = mEndIntervalY - 2 * (x - mStartIntervalX) / 3;
                            }else {
                                mStartCropX = mStartIntervalX + 3 * (mEndIntervalY - y) / 2;
                                mEndCropY = y;
                            }
                            mStartIntervalX = mStartCropX;
                            mEndIntervalY = mEndCropY;
                        }
                        break;
                    case LEFT:
                        // 150 is the width whose 3:2 height equals MINCROPVIEW, since 150 × 2/3 =
                        // 100.
                        if (mEndCropX - x > 150) {
                            mStartCropX = x;
                            // Top and bottom each move by n/6, one third of the horizontal step,
                            // so the height changes by two thirds of the width change. Example: dx
                            // 4 gives n 8 and n/6 = 1. With mRemainder true, the top moves down 2
                            // and the bottom up 1; the next uneven split moves the top 1 and the
                            // bottom 2.
                            int n = 2 * (x-mStartIntervalX);
                            if (n%6 == 0){
                                mStartCropY = mStartIntervalY + n/6;
                                mEndCropY = mEndIntervalY - n/6;
                            }else if (mRemainder){
                                mRemainder = false;
                                mStartCropY = mStartIntervalY + n/6 + 1;
                                mEndCropY = mEndIntervalY - n/6;
                            }else {
                                mRemainder = true;
                                mStartCropY = mStartIntervalY + n/6;
                                mEndCropY = mEndIntervalY - n/6 - 1;
                            }
                            // Only the edges this branch moved are written back to the anchors.
                            // The right anchor keeps the value from touch-down or an earlier
                            // branch.
                            mStartIntervalX = mStartCropX;
                            mStartIntervalY = mStartCropY;
                            mEndIntervalY = mEndCropY;
                        }
                        break;
                    case RIGHT:
                        if (x - mStartCropX > 150){
                            mEndCropX = x;
                            // Mirror of the left case: moving the right edge left gives a positive
                            // n and shrinks the height from both ends.
                            int n = 2 * (mEndIntervalX - x);
                            if (n%6 == 0){
                                mStartCropY = mStartIntervalY + n/6;
                                mEndCropY = mEndIntervalY - n/6;
                            }else if (mRemainder){
                                mRemainder = false;
                                mStartCropY = mStartIntervalY + n/6 + 1;
                                mEndCropY = mEndIntervalY - n/6;
                            }else {
                                mRemainder = true;
                                mStartCropY = mStartIntervalY + n/6;
                                mEndCropY = mEndIntervalY - n/6 - 1;
                            }
                            mEndIntervalX = mEndCropX;
                            mStartIntervalY = mStartCropY;
                            mEndIntervalY = mEndCropY;
                        }
                        break;
                    case TOP:
                        // The first test keeps the height above MINCROPVIEW. The rest passes
                        // whenever the top moves down, which shrinks the box. A move up passes
                        // only when the left and right edges are both at their limits or both
                        // inside them, because the two inner conditions together reduce to that.
                        if (mEndCropY - y > MINCROPVIEW && (y > mStartCropY || (mEndCropX < mMaxWidth || mStartCropX <= mMaxLeft) && (mEndCropX >= mMaxWidth || mStartCropX > mMaxLeft))) {
                            if (mEndCropY - y > 2 * mMaxWidth / 3)
                                y = mEndCropY - 2 * mMaxWidth / 3;
                            mStartCropY = y;
                            // Left and right each move by n/4, three quarters of the vertical
                            // step, so the width changes by 3/2 of the height change. Example: dy
                            // 10 gives n 30 and n/4 = 7 with a remainder. With mRemainder true,
                            // the left moves 8 and the right 7, narrowing the box by 15 for 10 of
                            // height.
                            int  n = 3 * (y - mStartIntervalY);
                            if (n%4 == 0){
                                mStartCropX = mStartIntervalX + n/4;
                                mEndCropX = mEndIntervalX - n/4;
                            }else if (mRemainder){
                                mRemainder = false;
                                mStartCropX = mStartIntervalX + n/4 + 1;
                                mEndCropX = mEndIntervalX - n/4;
                            }else {
                                mRemainder = true;
                                mStartCropX = mStartIntervalX + n/4;
                                mEndCropX = mEndIntervalX - n/4 - 1;
                            }
                            mStartIntervalX = mStartCropX;
                            mEndIntervalX = mEndCropX;
                            mStartIntervalY = mStartCropY;
                        }
                        break;
                    case BOTTOM:
                        // Mirror of the top rule: the bottom moving up always shrinks the box, and
                        // growing downward must pass the same left and right test.
                        if (y - mStartCropY > MINCROPVIEW && (y < mEndCropY || (mEndCropX < mMaxWidth || mStartCropX <= mMaxLeft) && (mEndCropX >= mMaxWidth || mStartCropX > mMaxLeft))) {
                            if (y > 2 * mMaxWidth / 3 + mStartCropY)
                                y = 2 * mMaxWidth / 3 + mStartCropY;
                            mEndCropY = y;
                            // n is positive when the bottom moves up, which narrows the width from
                            // both sides.
                            int  n = 3 * (mEndIntervalY - y);
                            if (n%4 == 0){
                                mStartCropX = mStartIntervalX + n/4;
                                mEndCropX = mEndIntervalX - n/4;
                            }else if (mRemainder){
                                mRemainder = false;
                                mStartCropX = mStartIntervalX + n/4 + 1;
                                mEndCropX = mEndIntervalX - n/4;
                            }else {
                                mRemainder = true;
                                mStartCropX = mStartIntervalX + n/4;
                                mEndCropX = mEndIntervalX - n/4 - 1;
                            }
                            mStartIntervalX = mStartCropX;
                            mEndIntervalX = mEndCropX;
                            mEndIntervalY = mEndCropY;
                        }
                        break;
                    case CENTER:
                        // Interior drags behave the same in every mode. checkMove shifts all four
                        // edges by equal amounts per axis, so the ratio is kept.
                        checkMove(x - mStartX, y - mStartY);
                        mStartX = x;
                        mStartY = y;
                        break;
                }
                break;

            // Mode 2 keeps the width at twice the height.
            case 2:
                switch (edge) {
                    case LEFT_TOP:
                        if (mEndCropX - x > MINCROPVIEW && mEndCropY - y > MINCROPVIEW) {
                            // Caps the height at half of mMaxWidth, so the 2:1 width fits within
                            // mMaxWidth.
                            if (mEndCropY - y > mMaxWidth / 2)
                                y = mEndCropY - mMaxWidth / 2;
                            // Example: anchors (100, 100), finger (120, 140). Since 20 is less
                            // than 40, left becomes 120 and top becomes 100 + 20/2 = 110.
                            if (Math.abs(x-mStartIntervalX) < Math.abs(y-mStartIntervalY)){
                                mStartCropX = x;
                                mStartCropY = mStartIntervalY + (x - mStartIntervalX) / 2;
                            }else {
                                mStartCropX = mStartIntervalX + 2 * (y - mStartIntervalY);
                                mStartCropY = y;
                            }
                            mStartIntervalX = mStartCropX;
                            mStartIntervalY = mStartCropY;
                        }
                        break;
                    case RIGHT_TOP:
                        if (x - mStartCropX > MINCROPVIEW && mEndCropY - y > MINCROPVIEW) {
                            if (mEndCropY - y > mMaxWidth / 2)
                                y = mEndCropY - mMaxWidth / 2;
                            if (Math.abs(x-mEndIntervalX) < Math.abs(mStartIntervalY-y)){
                                mEndCropX = x;
                                mStartCropY = mStartIntervalY + (mEndIntervalX - x) / 2;
                            }else {
                                mEndCropX = mEndIntervalX - 2 * (y - mStartIntervalY);
                                mStartCropY = y;
                            }
                            mEndIntervalX = mEndCropX;
                            mStartIntervalY = mStartCropY;
                        }
                        break;
                    case RIGHT_BOTTOM:
                        if (x - mStartCropX > MINCROPVIEW && y - mStartCropY > MINCROPVIEW) {
                            if (y > mMaxWidth / 2 + mStartCropY)
                                y = mMaxWidth / 2 + mStartCropY;
                            if (Math.abs(mEndIntervalX-x) < Math.abs(mEndIntervalY-y)){
                                mEndCropX = x;
                                mEndCropY = mEndIntervalY - (mEndIntervalX - x) / 2;
                            }else {
                                mEndCropX = mEndIntervalX - 2 * (mEndIntervalY - y);
                                mEndCropY = y;
                            }
                            mEndIntervalX = mEndCropX;
                            mEndIntervalY = mEndCropY;
                        }
                        break;
                    case LEFT_BOTTOM:
                        if (mEndCropX - x > MINCROPVIEW && y -mStartCropY > MINCROPVIEW) {
                            if (y > mMaxWidth / 2 + mStartCropY)
                                y = mMaxWidth / 2 + mStartCropY;
                            if (Math.abs(x-mStartIntervalX) < Math.abs(mEndIntervalY-y)){
                                mStartCropX = x;
                                mEndCropY = mEndIntervalY - (x - mStartIntervalX) / 2;
                            }else {
                                mStartCropX = mStartIntervalX + 2 * (mEndIntervalY - y);
                                mEndCropY = y;
                            }
                            mStartIntervalX = mStartCropX;
                            mEndIntervalY = mEndCropY;
                        }
                        break;
                    case LEFT:
                        // 200 is the width whose 2:1 height equals MINCROPVIEW.
                        if (mEndCropX - x > 200) {
                            mStartCropX = x;
                            // Top and bottom each move by a quarter of the horizontal step, so the
                            // height changes by half the width change. A leftover quarter pixel is
                            // placed according to mRemainder.
                            int n = (x-mStartIntervalX);
                            if (n%4 == 0){
                                mStartCropY = mStartIntervalY + n/4;
                                mEndCropY = mEndIntervalY - n/4;
                            }else if (mRemainder){
                                mRemainder = false;
                                mStartCropY = mStartIntervalY + n/4 + 1;
                                mEndCropY = mEndIntervalY - n/4;
                            }else {
                                mRemainder = true;
                                mStartCropY = mStartIntervalY + n/4;
                                mEndCropY = mEndIntervalY - n/4 - 1;
                            }
                            mStartIntervalX = mStartCropX;
                            mStartIntervalY = mStartCropY;
                            mEndIntervalY = mEndCropY;
                        }
                        break;
                    case RIGHT:
                        if (x - mStartCropX > 200){
                            mEndCropX = x;
                            int n = (mEndIntervalX - x);
                            if (n%4 == 0){
                                mStartCropY = mStartIntervalY + n/4;
                                mEndCropY = mEndIntervalY - n/4;
                            }else if (mRemainder){
                                mRemainder = false;
                                mStartCropY = mStartIntervalY + n/4 + 1;
                                mEndCropY = mEndIntervalY - n/4;
                            }else {
                                mRemainder = true;
                                mStartCropY = mStartIntervalY + n/4;
                                mEndCropY = mEndIntervalY - n/4 - 1;
                            }
                            mEndIntervalX = mEndCropX;
                            mStartIntervalY = mStartCropY;
                            mEndIntervalY = mEndCropY;
                        }
                        break;
                    case TOP:
                        if (mEndCropY - y > MINCROPVIEW && (y > mStartCropY || (mEndCropX < mMaxWidth || mStartCropX <= mMaxLeft) && (mEndCropX >= mMaxWidth || mStartCropX > mMaxLeft))) {
                            if (mEndCropY - y > mMaxWidth / 2)
                                y = mEndCropY - mMaxWidth / 2;
                            mStartCropY = y;
                            // The width change is twice the height change, which is always a whole
                            // number, so no remainder handling is needed and each side moves by
                            // the full vertical step. For example, the top moving down 10 narrows
                            // the box by 10 on each side.
                            int  n = (y - mStartIntervalY);
                            mStartCropX = mStartIntervalX + n;
                            mEndCropX = mEndIntervalX - n;
                            mStartIntervalX = mStartCropX;
                            mEndIntervalX = mEndCropX;
                            mStartIntervalY = mStartCropY;
                        }
                        break;
                    case BOTTOM:
                        if (y - mStartCropY > MINCROPVIEW && (y < mEndCropY || (mEndCropX < mMaxWidth || mStartCropX <= mMaxLeft) && (mEndCropX >= mMaxWidth || mStartCropX > mMaxLeft))) {
                            if (y > mMaxWidth / 2 + mStartCropY)
                                y = mMaxWidth / 2 + mStartCropY;
                            mEndCropY = y;
                            int  n = (mEndIntervalY - y);
                            mStartCropX = mStartIntervalX + n;
                            mEndCropX = mEndIntervalX - n;
                            mStartIntervalX = mStartCropX;
                            mEndIntervalX = mEndCropX;
                            mEndIntervalY = mEndCropY;
                        }
                        break;
                    case CENTER:
                        checkMove(x - mStartX, y - mStartY);
                        mStartX = x;
                        mStartY = y;
                        break;
                }
                break;

            // Mode 4 keeps width to height at 4:3.
            case 4:
                switch (edge) {
                    case LEFT_TOP:
                        if (mEndCropX - x > MINCROPVIEW && mEndCropY - y > MINCROPVIEW) {
                            // Caps the height at three quarters of mMaxWidth.
                            if (mEndCropY - y > 3 * mMaxWidth / 4)
                                y = mEndCropY - 3 * mMaxWidth / 4;
                            // Example: anchors (100, 100), finger (140, 200). Since 40 is less
                            // than 100, left becomes 140 and top becomes 100 + 3*40/4 = 130.
                            if (Math.abs(x-mStartIntervalX) < Math.abs(y-mStartIntervalY)){
                                mStartCropX = x;
                                mStartCropY = mStartIntervalY + 3 * (x - mStartIntervalX) / 4;
                            }else {
                                mStartCropX = mStartIntervalX + 4 * (y - mStartIntervalY) / 3;
                                mStartCropY = y;
                            }
                            mStartIntervalX = mStartCropX;
                            mStartIntervalY = mStartCropY;
                        }
                        break;
                    case RIGHT_TOP:
                        if (x - mStartCropX > MINCROPVIEW && mEndCropY - y > MINCROPVIEW) {
                            if (mEndCropY - y > 3 * mMaxWidth / 4)
                                y = mEndCropY - 3 * mMaxWidth / 4;
                            if (Math.abs(x-mEndIntervalX) < Math.abs(mStartIntervalY-y)){
                                mEndCropX = x;
                                mStartCropY = mStartIntervalY + 3 * (mEndIntervalX - x) / 4;
                            }else {
                                mEndCropX = mEndIntervalX - 4 * (y - mStartIntervalY) / 3;
                                mStartCropY = y;
                            }
                            mEndIntervalX = mEndCropX;
                            mStartIntervalY = mStartCropY;
                        }
                        break;
                    case RIGHT_BOTTOM:
                        if (x - mStartCropX > MINCROPVIEW && y - mStartCropY > MINCROPVIEW) {
                            if (y > 3 * mMaxWidth / 4 + mStartCropY)
                                y = 3 * mMaxWidth / 4 + mStartCropY;
                            if (Math.abs(mEndIntervalX-x) < Math.abs(mEndIntervalY-y)){
                                mEndCropX = x;
                                mEndCropY = mEndIntervalY - 3 * (mEndIntervalX - x) / 4;
                            }else {
                                mEndCropX = mEndIntervalX - 4 * (mEndIntervalY - y) / 3;
                                mEndCropY = y;
                            }
                            mEndIntervalX = mEndCropX;
                            mEndIntervalY = mEndCropY;
                        }
                        break;
                    case LEFT_BOTTOM:
                        if (mEndCropX - x > MINCROPVIEW && y -mStartCropY > MINCROPVIEW) {
                            if (y > 3 * mMaxWidth / 4 + mStartCropY)
                                y = 3 * mMaxWidth / 4 + mStartCropY;
                            if (Math.abs(x-mStartIntervalX) < Math.abs(mEndIntervalY-y)){
                                mStartCropX = x;
                                mEndCropY = mEndIntervalY - 3 * (x - mStartIntervalX) / 4;
                            }else {
                                mStartCropX = mStartIntervalX + 4 * (mEndIntervalY - y) / 3;
                                mEndCropY = y;
                            }
                            mStartIntervalX = mStartCropX;
                            mEndIntervalY = mEndCropY;
                        }
                        break;
                    case LEFT:
                        // Width threshold for this ratio. 133 × 3/4 = 99.75, just under
                        // MINCROPVIEW.
                        if (mEndCropX - x > 133) {
                            mStartCropX = x;
                            // Top and bottom each move by n/8, that is 3·dx/8, so the height
                            // changes by three quarters of the width change. Example: dx 8 gives n
                            // 24, which divides evenly, so each edge moves 3, a height change of 6
                            // for 8 of width.
                            int n = 3 * (x-mStartIntervalX);
                            if (n%8 == 0){
                                mStartCropY = mStartIntervalY + n/8;
                                mEndCropY = mEndIntervalY - n/8;
                            }else if (mRemainder){
                                mRemainder = false;
                                mStartCropY = mStartIntervalY + n/8 + 1;
                                mEndCropY = mEndIntervalY - n/8;
                            }else {
                                mRemainder = true;
                                mStartCropY = mStartIntervalY + n/8;
                                mEndCropY = mEndIntervalY - n/8 - 1;
                            }
                            mStartIntervalX = mStartCropX;
                            mStartIntervalY = mStartCropY;
                            mEndIntervalY = mEndCropY;
                        }
                        break;
                    case RIGHT:
                        if (x - mStartCropX > 133){
                            mEndCropX = x;
                            int n = 3 * (mEndIntervalX - x);
                            if (n%8 == 0){
                                mStartCropY = mStartIntervalY + n/8;
                                mEndCropY = mEndIntervalY - n/8;
                            }else if (mRemainder){
                                mRemainder = false;
                                mStartCropY = mStartIntervalY + n/8 + 1;
                                mEndCropY = mEndIntervalY - n/8;
                            }else {
                                mRemainder = true;
                                mStartCropY = mStartIntervalY + n/8;
                                mEndCropY = mEndIntervalY - n/8 - 1;
                            }
                            mEndIntervalX = mEndCropX;
                            mStartIntervalY = mStartCropY;
                            mEndIntervalY = mEndCropY;
                        }
                        break;
                    case TOP:
                        if (mEndCropY - y > MINCROPVIEW && (y > mStartCropY || (mEndCropX < mMaxWidth || mStartCropX <= mMaxLeft) && (mEndCropX >= mMaxWidth || mStartCropX > mMaxLeft))) {
                            if (mEndCropY - y > 3 * mMaxWidth / 4)
                                y = mEndCropY - 3 * mMaxWidth / 4;
                            mStartCropY = y;
                            // Left and right each move by n/6, that is 2·dy/3, so the width
                            // changes by four thirds of the height change. Example: dy 9 gives n
                            // 36, which divides evenly, so each side moves 6, 12 of width for 9 of
                            // height.
                            int n = 4 * (y - mStartIntervalY);
                            if (n%6 == 0){
                                mStartCropX = mStartIntervalX + n/6;
                                mEndCropX = mEndIntervalX - n/6;
                            }else if (mRemainder){
                                mRemainder = false;
                                mStartCropX = mStartIntervalX + n/6 + 1;
                                mEndCropX = mEndIntervalX - n/6;
                            }else {
                                mRemainder = true;
                                mStartCropX = mStartIntervalX + n/6;
                                mEndCropX = mEndIntervalX - n/6 - 1;
                            }
                            mStartIntervalX = mStartCropX;
                            mEndIntervalX = mEndCropX;
                            mStartIntervalY = mStartCropY;
                        }
                        break;
                    case BOTTOM:
                        if (y - mStartCropY > MINCROPVIEW && (y < mEndCropY || (mEndCropX < mMaxWidth || mStartCropX <= mMaxLeft) && (mEndCropX >= mMaxWidth || mStartCropX > mMaxLeft))) {
                            if (y > 3 * mMaxWidth / 4 + mStartCropY)
                                y = 3 * mMaxWidth / 4 + mStartCropY;
                            mEndCropY = y;
                            int n = 4 * (mEndIntervalY - y);
                            if (n%6 == 0){
                                mStartCropX = mStartIntervalX + n/6;
                                mEndCropX = mEndIntervalX - n/6;
                            }else if (mRemainder){
                                mRemainder = false;
                                mStartCropX = mStartIntervalX + n/6 + 1;
                                mEndCropX = mEndIntervalX - n/6;
                            }else {
                                mRemainder = true;
                                mStartCropX = mStartIntervalX + n/6;
                                mEndCropX = mEndIntervalX - n/6 - 1;
                            }
                            mStartIntervalX = mStartCropX;
                            mEndIntervalX = mEndCropX;
                            mEndIntervalY = mEndCropY;
                        }
                        break;
                    case CENTER:
                        checkMove(x - mStartX, y - mStartY);
                        mStartX = x;
                        mStartY = y;
                        break;
                }
                break;

            // Mode 5 keeps width to height at 16:9.
            case 5:
                switch (edge) {
                    case LEFT_TOP:
                        if (mEndCropX - x > MINCROPVIEW && mEndCropY - y > MINCROPVIEW) {
                            // Caps the height at 9/16 of mMaxWidth. With mMaxWidth 1600, that is
                            // 900.
                            if (mEndCropY - y > 9 * mMaxWidth / 16)
                                y = mEndCropY - 9 * mMaxWidth / 16;
                            // Example: anchors (100, 100), finger (132, 200). Since 32 is less
                            // than 100, left becomes 132 and top becomes 100 + 9*32/16 = 118.
                            if (Math.abs(x-mStartIntervalX) < Math.abs(y-mStartIntervalY)){
                                mStartCropX = x;
                                mStartCropY = mStartIntervalY + 9 * (x - mStartIntervalX) / 16;
                            }else {
                                mStartCropX = mStartIntervalX + 16 * (y - mStartIntervalY) / 9;
                                mStartCropY = y;
                            }
                            mStartIntervalX = mStartCropX;
                            mStartIntervalY = mStartCropY;
                        }
                        break;
                    case RIGHT_TOP:
                        if (x - mStartCropX > MINCROPVIEW && mEndCropY - y > MINCROPVIEW) {
                            if (mEndCropY - y > 9 * mMaxWidth / 16)
                                y = mEndCropY - 9 * mMaxWidth / 16;
                            if (Math.abs(x-mEndIntervalX) < Math.abs(mStartIntervalY-y)){
                                mEndCropX = x;
                                mStartCropY = mStartIntervalY + 9 * (mEndIntervalX - x) / 16;
                            }else {
                                mEndCropX = mEndIntervalX - 16 * (y - mStartIntervalY) / 9;
                                mStartCropY = y;
                            }
                            mEndIntervalX = mEndCropX;
                            mStartIntervalY = mStartCropY;
                        }
                        break;
                    case RIGHT_BOTTOM:
                        if (x - mStartCropX > MINCROPVIEW && y - mStartCropY > MINCROPVIEW) {
                            if (y > 9 * mMaxWidth / 16 + mStartCropY)
                                y = 9 * mMaxWidth / 16 + mStartCropY;
                            if (Math.abs(mEndIntervalX-x) < Math.abs(mEndIntervalY-y)){
                                mEndCropX = x;
                                mEndCropY = mEndIntervalY - 9 * (mEndIntervalX - x) / 16;
                            }else {
                                mEndCropX = mEndIntervalX - 16 * (mEndIntervalY - y) / 9;
                                mEndCropY = y;
                            }
                            mEndIntervalX = mEndCropX;
                            mEndIntervalY = mEndCropY;
                        }
                        break;
                    case LEFT_BOTTOM:
                        if (mEndCropX - x > MINCROPVIEW && y -mStartCropY > MINCROPVIEW) {
                            if (y > 9 * mMaxWidth / 16 + mStartCropY)
                                y = 9 * mMaxWidth / 16 + mStartCropY;
                            if (Math.abs(x-mStartIntervalX) < Math.abs(mEndIntervalY-y)){
                                mStartCropX = x;
                                mEndCropY = mEndIntervalY - 9 * (x - mStartIntervalX) / 16;
                            }else {
                                mStartCropX = mStartIntervalX + 16 * (mEndIntervalY - y) / 9;
                                mEndCropY = y;
                            }
                            mStartIntervalX = mStartCropX;
                            mEndIntervalY = mEndCropY;
                        }
                        break;
                    case LEFT:
                        // Width threshold for this ratio. 177 × 9/16 is about 99.6, just under
                        // MINCROPVIEW.
                        if (mEndCropX - x > 177) {
                            mStartCropX = x;
                            // Top and bottom each move by n/32, that is 9·dx/32, so the height
                            // changes by 9/16 of the width change. Example: dx 10 gives n 90, with
                            // n/32 = 2 and a remainder. With mRemainder true, the top moves 3 and
                            // the bottom 2.
                            int n = 9 * (x-mStartIntervalX);
                            if (n%32 == 0){
                                mStartCropY = mStartIntervalY + n/32;
                                mEndCropY = mEndIntervalY - n/32;
                            }else if (mRemainder){
                                mRemainder = false;
                                mStartCropY = mStartIntervalY + n/32 + 1;
                                mEndCropY = mEndIntervalY - n/32;
                            }else {
                                mRemainder = true;
                                mStartCropY = mStartIntervalY + n/32;
                                mEndCropY = mEndIntervalY - n/32 - 1;
                            }
                            mStartIntervalX = mStartCropX;
                            mStartIntervalY = mStartCropY;
                            mEndIntervalY = mEndCropY;
                        }
                        break;
                    case RIGHT:
                        if (x - mStartCropX > 177){
                            mEndCropX = x;
                            int n = 9 * (mEndIntervalX - x);
                            if (n%32 == 0){
                                mStartCropY = mStartIntervalY + n/32;
                                mEndCropY = mEndIntervalY - n/32;
                            }else if (mRemainder){
                                mRemainder = false;
                                mStartCropY = mStartIntervalY + n/32 + 1;
                                mEndCropY = mEndIntervalY - n/32;
                            }else {
                                mRemainder = true;
                                mStartCropY = mStartIntervalY + n/32;
                                mEndCropY = mEndIntervalY - n/32 - 1;
                            }
                            mEndIntervalX = mEndCropX;
                            mStartIntervalY = mStartCropY;
                            mEndIntervalY = mEndCropY;
                        }
                        break;
                    case TOP:
                        if (mEndCropY - y > MINCROPVIEW && (y > mStartCropY || (mEndCropX < mMaxWidth || mStartCropX <= mMaxLeft) && (mEndCropX >= mMaxWidth || mStartCropX > mMaxLeft))) {
                            if (mEndCropY - y > 9 * mMaxWidth / 16)
                                y = mEndCropY - 9 * mMaxWidth / 16;
                            mStartCropY = y;
                            // Left and right each move by n/18, that is 8·dy/9, so the width
                            // changes by 16/9 of the height change. Example: dy 9 gives n 144,
                            // which divides evenly, so each side moves 8, 16 of width for 9 of
                            // height.
                            int n = 16 * (y - mStartIntervalY);
                            if (n%18 == 0){
                                mStartCropX = mStartIntervalX + n/18;
                                mEndCropX = mEndIntervalX - n/18;
                            }else if (mRemainder){
                                mRemainder = false;
                                mStartCropX = mStartIntervalX + n/18 + 1;
                                mEndCropX = mEndIntervalX - n/18;
                            }else {
                                mRemainder = true;
                                mStartCropX = mStartIntervalX + n/18;
                                mEndCropX = mEndIntervalX - n/18 - 1;
                            }
                            mStartIntervalX = mStartCropX;
                            mEndIntervalX = mEndCropX;
                            mStartIntervalY = mStartCropY;
                        }
                        break;
                    case BOTTOM:
                        if (y - mStartCropY > MINCROPVIEW && (y < mEndCropY || (mEndCropX < mMaxWidth || mStartCropX <= mMaxLeft) && (mEndCropX >= mMaxWidth || mStartCropX > mMaxLeft))) {
                            if (y > 9 * mMaxWidth / 16 + mStartCropY)
                                y = 9 * mMaxWidth / 16 + mStartCropY;
                            mEndCropY = y;
                            int n = 16 * (mEndIntervalY - y);
                            if (n%18 == 0){
                                mStartCropX = mStartIntervalX + n/18;
                                mEndCropX = mEndIntervalX - n/18;
                            }else if (mRemainder){
                                mRemainder = false;
                                mStartCropX = mStartIntervalX + n/18 + 1;
                                mEndCropX = mEndIntervalX - n/18;
                            }else {
                                mRemainder = true;
                                mStartCropX = mStartIntervalX + n/18;
                                mEndCropX = mEndIntervalX - n/18 - 1;
                            }
                            mStartIntervalX = mStartCropX;
                            mEndIntervalX = mEndCropX;
                            mEndIntervalY = mEndCropY;
                        }
                        break;
                    case CENTER:
                        checkMove(x - mStartX, y - mStartY);
                        mStartX = x;
                        mStartY = y;
                        break;
                }
                break;

            // Mode 1 keeps the rectangle square.
            case 1:
                switch (edge) {
                    case LEFT_TOP:
                        if (mEndCropX - x > MINCROPVIEW && mEndCropY - y > MINCROPVIEW) {
                            // Caps the side length at mMaxWidth.
                            if (mEndCropY - y > mMaxWidth)
                                y = mEndCropY - mMaxWidth;
                            // Example: anchors (100, 100), finger (110, 130). Since 10 is less
                            // than 30, left becomes 110 and top becomes 110, shrinking both sides
                            // by 10.
                            if (Math.abs(x-mStartIntervalX) < Math.abs(y-mStartIntervalY)){
                                mStartCropX = x;
                                mStartCropY = mStartIntervalY + x - mStartIntervalX;
                            }else {
                                mStartCropX = mStartIntervalX + y - mStartIntervalY;
                                mStartCropY = y;
                            }
                            mStartIntervalX = mStartCropX;
                            mStartIntervalY = mStartCropY;
                        }
                        break;
                    case RIGHT_TOP:
                        if (x - mStartCropX > MINCROPVIEW && mEndCropY - y > MINCROPVIEW) {
                            if (mEndCropY - y > mMaxWidth)
                                y = mEndCropY - mMaxWidth;
                            if (Math.abs(x-mEndIntervalX) < Math.abs(mStartIntervalY-y)){
                                mEndCropX = x;
                                mStartCropY = mStartIntervalY + mEndIntervalX - x;
                            }else {
                                mEndCropX = mEndIntervalX - y + mStartIntervalY;
                                mStartCropY = y;
                            }
                            mEndIntervalX = mEndCropX;
                            mStartIntervalY = mStartCropY;
                        }
                        break;
                    case RIGHT_BOTTOM:
                        if (x - mStartCropX > MINCROPVIEW && y - mStartCropY > MINCROPVIEW) {
                            if (y > mMaxWidth + mStartCropY)
                                y = mMaxWidth + mStartCropY;
                            if (Math.abs(mEndIntervalX-x) < Math.abs(mEndIntervalY-y)){
                                mEndCropX = x;
                                mEndCropY = mEndIntervalY - mEndIntervalX + x;
                            }else {
                                mEndCropX = mEndIntervalX - mEndIntervalY + y;
                                mEndCropY = y;
                            }
                            mEndIntervalX = mEndCropX;
                            mEndIntervalY = mEndCropY;
                        }
                        break;
                    case LEFT_BOTTOM:
                        if (mEndCropX - x > MINCROPVIEW && y -mStartCropY > MINCROPVIEW) {
                            if (y > mMaxWidth + mStartCropY)
                                y = mMaxWidth + mStartCropY;
                            if (Math.abs(x-mStartIntervalX) < Math.abs(mEndIntervalY-y)){
                                mStartCropX = x;
                                mEndCropY = mEndIntervalY - x + mStartIntervalX;
                            }else {
                                mStartCropX = mStartIntervalX + mEndIntervalY - y;
                                mEndCropY = y;
                            }
                            mStartIntervalX = mStartCropX;
                            mEndIntervalY = mEndCropY;
                        }
                        break;
                    case LEFT:
                        if (mEndCropX - x > MINCROPVIEW){
                            // Caps the width at mMaxWidth by pulling x back before it is applied.
                            if (mEndCropX - x>mMaxWidth)
                                x = mEndCropX - mMaxWidth;
                            mStartCropX = x;
                            // Top and bottom each move half the step. An odd step such as 5 gives
                            // n/2 = 2 on each side, and mRemainder places the extra pixel, so the
                            // height changes by exactly 5.
                            int n = (x-mStartIntervalX);
                            if (n%2 == 0){
                                mStartCropY = mStartIntervalY + n/2;
                                mEndCropY = mEndIntervalY - n/2;
                            }else if (mRemainder){
                                mRemainder = false;
                                mStartCropY = mStartIntervalY + n/2 + 1;
                                mEndCropY = mEndIntervalY - n/2;
                            }else {
                                mRemainder = true;
                                mStartCropY = mStartIntervalY + n/2;
                                mEndCropY = mEndIntervalY - n/2 - 1;
                            }
                            mStartIntervalX = mStartCropX;
                            mStartIntervalY = mStartCropY;
                            mEndIntervalY = mEndCropY;
                        }
                        break;
                    case RIGHT:
                        if (x - mStartCropX > MINCROPVIEW){
                            if (mEndCropX - x > mMaxWidth)
                                x = mEndCropX - mMaxWidth;
                            mEndCropX = x;
                            int n = (mEndIntervalX - x);
                            if (n%2 == 0){
                                mStartCropY = mStartIntervalY + n/2;
                                mEndCropY = mEndIntervalY - n/2;
                            }else if (mRemainder){
                                mRemainder = false;
                                mStartCropY = mStartIntervalY + n/2 + 1;
                                mEndCropY = mEndIntervalY - n/2;
                            }else {
                                mRemainder = true;
                                mStartCropY = mStartIntervalY + n/2;
                                mEndCropY = mEndIntervalY - n/2 - 1;
                            }
                            mEndIntervalX = mEndCropX;
                            mStartIntervalY = mStartCropY;
                            mEndIntervalY = mEndCropY;
                        }
                        break;
                    case TOP:
                        if (mEndCropY - y > MINCROPVIEW && (y > mStartCropY || (mEndCropX < mMaxWidth || mStartCropX <= mMaxLeft) && (mEndCropX >= mMaxWidth || mStartCropX > mMaxLeft))) {
                            if (mEndCropY - y > mMaxWidth)
                                y = mEndCropY - mMaxWidth;
                            mStartCropY = y;
                            // Left and right each move half the vertical step, with the odd pixel
                            // placed by mRemainder as in the side cases.
                            int n = (y - mStartIntervalY);
                            if (n%2 == 0){
                                mStartCropX = mStartIntervalX + n/2;
                                mEndCropX = mEndIntervalX - n/2;
                            }else if (mRemainder){
                                mRemainder = false;
                                mStartCropX = mStartIntervalX + n/2 + 1;
                                mEndCropX = mEndIntervalX - n/2;
                            }else {
                                mRemainder = true;
                                mStartCropX = mStartIntervalX + n/2;
                                mEndCropX = mEndIntervalX - n/2 - 1;
                            }
                            mStartIntervalX = mStartCropX;
                            mEndIntervalX = mEndCropX;
                            mStartIntervalY = mStartCropY;
                        }
                        break;
                    case BOTTOM:
                        if (y - mStartCropY > MINCROPVIEW && (y < mEndCropY || (mEndCropX < mMaxWidth || mStartCropX <= mMaxLeft) && (mEndCropX >= mMaxWidth || mStartCropX > mMaxLeft))) {
                            if (y > mMaxWidth + mStartCropY)
                                y = mMaxWidth + mStartCropY;
                            mEndCropY = y;
                            int n = (mEndIntervalY - y);
                            if (n%2 == 0){
                                mStartCropX = mStartIntervalX + n/2;
                                mEndCropX = mEndIntervalX - n/2;
                            }else if (mRemainder){
                                mRemainder = false;
                                mStartCropX = mStartIntervalX + n/2 + 1;
                                mEndCropX = mEndIntervalX - n/2;
                            }else {
                                mRemainder = true;
                                mStartCropX = mStartIntervalX + n/2;
                                mEndCropX = mEndIntervalX - n/2 - 1;
                            }
                            mStartIntervalX = mStartCropX;
                            mEndIntervalX = mEndCropX;
                            mEndIntervalY = mEndCropY;
                        }
                        break;
                    case CENTER:
                        checkMove(x - mStartX, y - mStartY);
                        mStartX = x;
                        mStartY = y;
                        break;
                }
                break;
        }
    }

    /**
     * Shifts the whole rectangle by (dx, dy), then pushes it back inside the limits while keeping
     * its size. Example: left limit 44 and crop from 60 to 260 with dx -30. The edges go to 30 and
     * 230; since 30 is below 44, both move right by 14, to 44 and 244.
     */
    private void checkMove(int dx,int dy){
        mStartCropX += dx;
        mEndCropX += dx;
        mStartCropY += dy;
        mEndCropY += dy;
        if (mStartCropX < mMaxLeft){
            mEndCropX += mMaxLeft - mStartCropX;
            mStartCropX = mMaxLeft;
        }
        if (mStartCropY < mMaxTop){
            mEndCropY += mMaxTop - mStartCropY;
            mStartCropY = mMaxTop;
        }
        // The right and bottom checks run after the left and top ones. A rectangle larger than the
        // limits therefore ends up aligned to the right and bottom limits, with its start edge
        // past the left or top limit.
        if (mEndCropX > mMaxWidth){
            mStartCropX -= mEndCropX - mMaxWidth;
            mEndCropX = mMaxWidth;
        }
        if (mEndCropY > mMaxHeight){
            mStartCropY -= mEndCropY - mMaxHeight;
            mEndCropY = mMaxHeight;
        }
    }

    /**
     * Classifies a touch point against the current rectangle with a tolerance of ACCURACY per
     * axis. Corners are tested first, then left, right, top and bottom, so the earlier test wins
     * where zones overlap. A side test checks only one axis. Example: crop x 100 to 500, y 200 to
     * 400. (150, 250) is LEFT_TOP, (150, 300) and (150, 900) are both LEFT, and (300, 300) and
     * (900, 900) are both CENTER.
     */
    private Edge checkNear(int x,int y){
        if (Math.abs(x - mStartCropX) < ACCURACY && Math.abs(y - mStartCropY) < ACCURACY){
            return Edge.LEFT_TOP;
        }else if (Math.abs(x - mEndCropX) < ACCURACY && Math.abs(y - mStartCropY) < ACCURACY){
            return Edge.RIGHT_TOP;
        }else if (Math.abs(x - mStartCropX) < ACCURACY && Math.abs(y - mEndCropY) < ACCURACY){
            return Edge.LEFT_BOTTOM;
        }else if (Math.abs(x - mEndCropX) < ACCURACY && Math.abs(y - mEndCropY) < ACCURACY){
            return Edge.RIGHT_BOTTOM;
        }else if (Math.abs(x - mStartCropX) < ACCURACY){
            return Edge.LEFT;
        }else if (Math.abs(x - mEndCropX) < ACCURACY){
            return Edge.RIGHT;
        }else if (Math.abs(y - mStartCropY) < ACCURACY){
            return Edge.TOP;
        }else if (Math.abs(y - mEndCropY) < ACCURACY){
            return Edge.BOTTOM;
        }else
            return Edge.CENTER;
    }

    /**
     * Sets the drag limits from an area's size and position, inset by OFFSET on every side.
     * Example: (1000, 600, 40, 100) gives left 44, top 104, right 1036 and bottom 696. It neither
     * moves the rectangle nor redraws; getClipRect applies the new limits at the next draw.
     */
    public void setViewMaxSize(int width,int height,int left,int top){
        mMaxLeft = left + OFFSET;
        mMaxTop = top + OFFSET;
        mMaxWidth = width + left - OFFSET;
        mMaxHeight = height + top - OFFSET;
    }

    /**
     * Takes effect on the next move event. The current rectangle is not reshaped to the new ratio.
     */
    public void setCanvasValue(int currCanvas){
        mCurrCanvas = currCanvas;
    }

    /**
     * Places the rectangle with its top-left corner at (startX, startY) and the given size, then
     * schedules a redraw that clamps it to the limits. Example: (300, 200, 50, 60) gives edges 50,
     * 60, 350, 260. The anchors are refreshed only at the next touch-down.
     */
    public void setViewSize(int width,int height,int startX,int startY){
        mStartCropX = startX;
        mStartCropY = startY;
        mEndCropX = width + mStartCropX;
        mEndCropY = height + mStartCropY;
        postInvalidate();
    }

    /**
     * Passing null stops notifications, since onDraw checks for null before each call.
     */
    public void setLocationListener(onLocationListener locationListener) {
        this.locationListener = locationListener;
    }

    /**
     * Receives the crop in view coordinates as left, top, right and bottom, after getClipRect has
     * clamped them.
     */
    public interface onLocationListener{
        void locationRect(int startX,int startY,int endX,int endY);
    }
}
