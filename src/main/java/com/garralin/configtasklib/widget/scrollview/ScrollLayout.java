/*
 * Positions the panel through a negative scrollY, so lowering it scrolls this layout's content
 * down. onInterceptTouchEvent leaves a touch to the children until a move passes drags().
 * onTouchEvent then follows the finger, and on release settle() picks a rest offset. animateTo
 * reaches that offset while moveTo clamps each step and reports progress. currentStatus changes
 * only in setToOpen or at the end of an animation.
 */
package com.garralin.configtasklib.widget.scrollview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A panel that slides over what lies behind it. Its offset is how far the panel's top lies below
 * this layout's top: minOffset when CLOSED (drawn up over everything), maxOffset when OPENED, and
 * getScreenHeight() - exitOffset when EXIT (only its top part left above the screen's bottom).
 * Dragging moves it; on release it settles at the nearest of these. Touches above the panel go to
 * the views behind.
 */
public class ScrollLayout extends FrameLayout {

    public enum Status {
        EXIT, OPENED, CLOSED
    }

    public interface OnScrollChangedListener {
        /** 0 at OPENED, rising to 1 at CLOSED, falling to -1 at EXIT. */
        void onScrollProgressChanged(float currentProgress);

        void onScrollFinished(Status currentStatus);

        void onChildScroll(int top);
    }

    /**
     * Measured in pixels below this layout's top. minOffset should not exceed maxOffset, because
     * the clamp and the progress maths rely on it.
     */
    public int minOffset;
    public int maxOffset;
    public int exitOffset;
    /** Set, the panel can't be pulled up (e.g. while its tuban waits for approval). */
    public boolean needIntercepted;
    private boolean isSupportExit;
    private boolean allowHorizontalScroll;
    private Status currentStatus = Status.OPENED;
    private OnScrollChangedListener listener;
    /**
     * Cancelling a running animation still fires its end listener, so its target status is set and
     * reported just before the new animation starts.
     */
    private ValueAnimator animator;
    private final int touchSlop;
    /**
     * downX and downY anchor the slop test for the whole gesture. lastY is where the last drag
     * step ended, so each move adds only the new delta.
     */
    private float downX, downY, lastY;
    private boolean dragging;

    public ScrollLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMinOffset(int minOffset) {
        this.minOffset = minOffset;
    }

    public void setMaxOffset(int maxOffset) {
        this.maxOffset = maxOffset;
    }

    public void setExitOffset(int exitOffset) {
        this.exitOffset = exitOffset;
    }

    public void setIsSupportExit(boolean isSupportExit) {
        this.isSupportExit = isSupportExit;
    }

    public void setAllowHorizontalScroll(boolean allowHorizontalScroll) {
        this.allowHorizontalScroll = allowHorizontalScroll;
    }

    public void setOnScrollChangedListener(OnScrollChangedListener listener) {
        this.listener = listener;
    }

    public Status getCurrentStatus() {
        return currentStatus;
    }

    public int getScreenHeight() {
        return getResources().getDisplayMetrics().heightPixels;
    }

    public void setToOpen() {
        moveTo(maxOffset);
        currentStatus = Status.OPENED;
    }

    public void scrollToClose() {
        animateTo(minOffset, Status.CLOSED);
    }

    private int offset() {
        return -getScrollY();
    }

    private int exitPosition() {
        return getScreenHeight() - exitOffset;
    }

    private void moveTo(int offset) {
        // For example, with min 100, max 800 and exit unsupported, a request for 900 becomes 800
        // and a request for 40 becomes 100.
        int bottom = isSupportExit ? exitPosition() : maxOffset;
        offset = Math.max(minOffset, Math.min(bottom, offset));
        scrollTo(0, -offset);
        if (listener != null) {
            // For example, with min 100, max 800 and the exit position at 1720, offset 450 gives
            // 350/700 = 0.5 and offset 1260 gives -460/920 = -0.5. Math.max(1, …) keeps the
            // divisor from reaching zero when two offsets coincide.
            float progress = offset <= maxOffset
                    ? (maxOffset - offset) / (float) Math.max(1, maxOffset - minOffset)
                    : -(offset - maxOffset) / (float) Math.max(1, exitPosition() - maxOffset);
            listener.onScrollProgressChanged(progress);
        }
    }

    private void animateTo(int offset, Status status) {
        if (animator != null) {
            animator.cancel();
        }
        // Starts from the current offset, so a release mid-drag animates on from where the finger
        // left it, always over 200 ms.
        animator = ValueAnimator.ofInt(offset(), offset).setDuration(200);
        animator.addUpdateListener(a -> moveTo((Integer) a.getAnimatedValue()));
        animator.addListener(new android.animation.AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(android.animation.Animator animation) {
                currentStatus = status;
                if (listener != null) {
                    listener.onScrollFinished(status);
                }
            }
        });
        animator.start();
    }

    /** Whether a vertical move of dy, from where the touch went down, drags the panel. */
    private boolean drags(float dx, float dy) {
        // For example, with a slop of 16, dy 10 never drags. With horizontal scrolling allowed, dx
        // 60 against dy 40 is left to the children.
        if (Math.abs(dy) <= touchSlop || (allowHorizontalScroll && Math.abs(dx) > Math.abs(dy))) {
            return false;
        }
        if (needIntercepted && dy < 0) {
            return false;
        }
        // Drawn up, the panel's own content scrolls first.
        return currentStatus != Status.CLOSED || (dy > 0 && !canScrollUp(this));
    }

    /**
     * Depth-first: true when this view or any visible descendant can still scroll toward its top.
     * A hidden group skips its whole subtree.
     */
    private static boolean canScrollUp(View view) {
        if (view.getVisibility() != VISIBLE) {
            return false;
        }
        if (view.canScrollVertically(-1)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (canScrollUp(group.getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = lastY = ev.getY();
            dragging = false;
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE && drags(ev.getX() - downX, ev.getY() - downY)) {
            dragging = true;
            lastY = ev.getY();
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            // This DOWN arrives only when no child took it, and returning true claims the later
            // events of the gesture.
            case MotionEvent.ACTION_DOWN:
                // Above the panel: not ours.
                if (ev.getY() < offset()) {
                    return false;
                }
                downX = ev.getX();
                downY = lastY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                // Once no child holds the gesture, onInterceptTouchEvent is skipped, so the slop
                // test is repeated here.
                if (!dragging && drags(ev.getX() - downX, ev.getY() - downY)) {
                    dragging = true;
                }
                if (dragging) {
                    moveTo(offset() + (int) (ev.getY() - lastY));
                    lastY = ev.getY();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // CANCEL settles too, so a gesture taken away mid-drag still ends at a rest point.
                // A tap without dragging moves nothing.
                if (dragging) {
                    dragging = false;
                    settle();
                }
                return true;
            default:
                return true;
        }
    }

    private void settle() {
        int offset = offset();
        // Thresholds are midpoints. With min 100, max 800 and the exit at 1720, below 450 closes,
        // above 1260 exits when supported, and anything else opens.
        if (offset < (minOffset + maxOffset) / 2) {
            animateTo(minOffset, Status.CLOSED);
        } else if (isSupportExit && offset > (maxOffset + exitPosition()) / 2) {
            animateTo(exitPosition(), Status.EXIT);
        } else {
            animateTo(maxOffset, Status.OPENED);
        }
    }
}
