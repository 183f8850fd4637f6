/*
 * Makes RecyclerView rows swipeable to uncover a trailing menu. A row's only state is its
 * horizontal scroll offset, set directly while dragged or by a 200 ms animator when settling.
 * OnSwipeItemTouchListener, added to the RecyclerView, decides per gesture whether it is a swipe,
 * tracks the one open row, and calls dragTo, open and close.
 */
package com.mirivik.contractor.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Row container for a RecyclerView: the first child is the row content, the second the menu
 * (e.g. delete). The menu is laid out just past the right edge and is revealed by scrolling the
 * row left. Dragging is driven by {@link OnSwipeItemTouchListener} on the RecyclerView.
 */
public class SwipeItemLayout extends FrameLayout {

    private ValueAnimator animator;

    public SwipeItemLayout(Context context) {
        this(context, null);
    }

    public SwipeItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (getChildCount() > 1) {
            View menu = getChildAt(1);
            // Placing the menu at x = width keeps it off screen at scroll 0; a scroll equal to the
            // menu width brings it fully into view. Vertical placement from the FrameLayout pass
            // is kept.
            menu.layout(getWidth(), menu.getTop(), getWidth() + menu.getMeasuredWidth(), menu.getBottom());
        }
    }

    int getMenuWidth() {
        // Uses the laid-out width, so before layout or with no menu child this is 0 and the row
        // cannot open.
        return getChildCount() > 1 ? getChildAt(1).getWidth() : 0;
    }

    boolean isOpen() {
        return getScrollX() > 0;
    }

    /**
     * Moves the row to the given offset, kept between closed (0) and fully open.
     */
    void dragTo(int x) {
        scrollTo(Math.max(0, Math.min(getMenuWidth(), x)), 0);
    }

    void open() {
        smoothScrollTo(getMenuWidth());
    }

    void close() {
        smoothScrollTo(0);
    }

    void stopScroll() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    private void smoothScrollTo(int x) {
        // Cancels a running animation first so two animators never drive the same scroll.
        stopScroll();
        // Starts from the current offset, so a row released at 120 of 200 animates the remaining
        // 80.
        animator = ValueAnimator.ofInt(getScrollX(), x).setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                scrollTo((Integer) animation.getAnimatedValue(), 0);
            }
        });
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        // A recycled row comes back closed
        stopScroll();
        scrollTo(0, 0);
        super.onDetachedFromWindow();
    }

    /**
     * Swipes the rows of a RecyclerView: a horizontal drag to the left opens the row under the
     * finger, a drag to the right closes it. Only one row is open; touching anywhere else closes
     * it, and that touch does not reach the rows. Vertical drags are left to the RecyclerView.
     */
    public static class OnSwipeItemTouchListener implements RecyclerView.OnItemTouchListener {

        private final int touchSlop;
        /**
         * The row this listener last settled open; at most one is tracked.
         */
        private SwipeItemLayout openItem;
        /**
         * Row under the current gesture's ACTION_DOWN, null when that child is not a
         * SwipeItemLayout.
         */
        private SwipeItemLayout touchedItem;
        private float downX;
        private float downY;
        private float lastX;
        private boolean dragging;
        /**
         * Set once the gesture is judged not to be a swipe, so the rest of its moves are passed
         * on.
         */
        private boolean ignoring;
        private boolean closeOnUp;

        public OnSwipeItemTouchListener(Context context) {
            touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        }

        /**
         * Receives every event of a gesture until it returns true; after that the rest of the
         * gesture goes to onTouchEvent.
         */
        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            float x = e.getX();
            float y = e.getY();
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Fresh per-gesture state; openItem is the only field carried from one gesture
                    // to the next.
                    downX = lastX = x;
                    downY = y;
                    dragging = false;
                    ignoring = false;
                    closeOnUp = false;
                    View child = rv.findChildViewUnder(x, y);
                    touchedItem = child instanceof SwipeItemLayout ? (SwipeItemLayout) child : null;
                    boolean consume = false;
                    if (openItem != null && openItem != touchedItem) {
                        // A touch outside the open row only closes it
                        consume = openItem.isOpen();
                        openItem.close();
                        openItem = null;
                    }
                    if (touchedItem != null) {
                        touchedItem.stopScroll();
                        // A touch on the visible content of an open row closes it on release;
                        // its menu still takes clicks
                        if (touchedItem.isOpen() && x < touchedItem.getRight() - touchedItem.getScrollX()) {
                            closeOnUp = true;
                            consume = true;
                        }
                    }
                    return consume;

                case MotionEvent.ACTION_MOVE:
                    if (touchedItem == null || ignoring) {
                        return false;
                    }
                    float dx = x - downX;
                    float dy = y - downY;
                    // Once past the slop, the larger axis wins: a mostly vertical drag leaves this
                    // gesture to the RecyclerView for scrolling.
                    if (Math.abs(dy) > touchSlop && Math.abs(dy) > Math.abs(dx)) {
                        ignoring = true;
                    } else if (Math.abs(dx) > touchSlop) {
                        // Leftward drags open; rightward ones act only on an open row. With slop
                        // 8, dx -12 and dy 3 start a drag, while dx 12 on a closed row is ignored.
                        if (dx < 0 || touchedItem.isOpen()) {
                            dragging = true;
                            // Resets lastX so the first drag step starts from here instead of
                            // jumping by the slop distance.
                            lastX = x;
                            return true;
                        }
                        ignoring = true;
                    }
                    return false;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (closeOnUp && touchedItem != null) {
                        touchedItem.close();
                        if (openItem == touchedItem) {
                            openItem = null;
                        }
                    }
                    touchedItem = null;
                    return false;
            }
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
            if (!dragging || touchedItem == null) {
                return;
            }
            float x = e.getX();
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    // A finger moving left lowers x, so lastX - x is positive and the offset
                    // grows: from scroll 0, lastX 300 and x 280 give dragTo(20).
                    touchedItem.dragTo(touchedItem.getScrollX() + (int) (lastX - x));
                    lastX = x;
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Settles open when dragged past half of the menu
                    if (touchedItem.getScrollX() > touchedItem.getMenuWidth() / 2) {
                        touchedItem.open();
                        openItem = touchedItem;
                    } else {
                        touchedItem.close();
                        if (openItem == touchedItem) {
                            openItem = null;
                        }
                    }
                    dragging = false;
                    touchedItem = null;
                    break;
            }
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
    }
}
