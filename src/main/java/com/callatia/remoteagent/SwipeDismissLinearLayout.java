package com.callatia.remoteagent;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

/**
 * The vertical drawer column. A horizontal drag toward the start edge moves it along and reports
 * the offset; let go past a third of its width, or flung that way, it reports a dismiss, otherwise
 * it springs back and reports a cancel. Vertical drags are left to the lists inside.
 */
final class SwipeDismissLinearLayout extends LinearLayout {
    interface Listener {
        void onSwipeProgress(float offsetX);
        void onSwipeDismiss();
        void onSwipeCancelled();
    }

    private final int touchSlop;
    private final int minimumFlingVelocity;
    private Listener listener;
    private VelocityTracker velocityTracker;
    private float downRawX;
    private float downRawY;
    private boolean swiping;

    SwipeDismissLinearLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minimumFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 4;
    }

    void setSwipeListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Takes the gesture over from the children only once it is clearly horizontal and toward the
     * start edge.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                swiping = false;
                trackVelocity(event, true);
                return false;
            case MotionEvent.ACTION_MOVE:
                trackVelocity(event, false);
                float deltaX = event.getRawX() - downRawX;
                float deltaY = event.getRawY() - downRawY;
                if (deltaX < -touchSlop && Math.abs(deltaX) > Math.abs(deltaY)) {
                    swiping = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                trackVelocity(event, true);
                // Consumed so the moves that follow arrive here even over an empty area.
                return true;
            case MotionEvent.ACTION_MOVE:
                trackVelocity(event, false);
                float deltaX = event.getRawX() - downRawX;
                if (!swiping && deltaX < -touchSlop) {
                    swiping = true;
                }
                if (swiping) {
                    // Only toward the start edge; a drag back past the resting place stops at 0.
                    float offsetX = Math.min(0f, deltaX);
                    setTranslationX(offsetX);
                    if (listener != null) listener.onSwipeProgress(offsetX);
                }
                return true;
            case MotionEvent.ACTION_UP:
                trackVelocity(event, false);
                if (swiping) finishSwipe(event.getRawX() - downRawX);
                recycleVelocityTracker();
                swiping = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (swiping) springBack();
                recycleVelocityTracker();
                swiping = false;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void finishSwipe(float deltaX) {
        velocityTracker.computeCurrentVelocity(1000);
        boolean flung = velocityTracker.getXVelocity() < -minimumFlingVelocity;
        if (deltaX < 0 && (flung || -deltaX > getWidth() / 3f)) {
            // The listener animates the drawer off from where the drag left it.
            if (listener != null) listener.onSwipeDismiss();
        } else {
            springBack();
        }
    }

    private void springBack() {
        animate()
            .translationX(0f)
            .setInterpolator(new DecelerateInterpolator())
            .setDuration(180)
            .start();
        if (listener != null) listener.onSwipeCancelled();
    }

    private void trackVelocity(MotionEvent event, boolean reset) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        } else if (reset) {
            velocityTracker.clear();
        }
        velocityTracker.addMovement(event);
    }

    private void recycleVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }
}
