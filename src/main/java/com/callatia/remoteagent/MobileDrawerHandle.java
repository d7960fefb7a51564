/*
 * An edge button that opens or closes the drawer by tap or horizontal drag, and shrinks to a
 * narrow faded tab after 3 s without use. The owner supplies the open state and the two actions.
 * Collapse runs through a delayed callback on a main-thread handler. The interacting flag stops
 * collapse while a touch or swipe is in progress. The pivot stays on the left edge, so the scaleX
 * shrink keeps the handle attached to the screen edge.
 */
package com.callatia.remoteagent;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.Button;

import java.util.function.BooleanSupplier;

final class MobileDrawerHandle extends Button {
    private static final long AUTO_COLLAPSE_DELAY_MS = 3_000L;
    private static final long AUTO_COLLAPSE_DURATION_MS = 220L;
    /**
     * In the collapsed state the handle keeps 46% of its width at 0.82 alpha.
     */
    private static final float COLLAPSED_ALPHA = 0.82f;
    private static final float COLLAPSED_SCALE_X = 0.46f;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable collapseAction = this::collapse;
    private final BooleanSupplier openState;
    private final Runnable openAction;
    private final Runnable closeAction;
    private final int touchSlop;
    /**
     * 42 dp in pixels; at density 2.5 this is 105 px.
     */
    private final int triggerDistance;
    private boolean interacting;
    private boolean moved;
    private float downRawX;
    private float downRawY;

    MobileDrawerHandle(Activity activity, BooleanSupplier openState, Runnable openAction, Runnable closeAction) {
        super(activity);
        this.openState = openState;
        this.openAction = openAction;
        this.closeAction = closeAction;
        touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
        triggerDistance = Math.round(42f * activity.getResources().getDisplayMetrics().density);
        setPivotX(0f);
    }

    /**
     * Cancels any pending collapse and grows the handle back to full size, then arms a new
     * collapse when the grow ends. If the grow animation is cancelled, its end action does not
     * run.
     */
    void revealTemporarily() {
        handler.removeCallbacks(collapseAction);
        animate().cancel();
        animate()
            .scaleX(1f)
            .alpha(1f)
            .setDuration(150)
            .withEndAction(this::scheduleCollapse)
            .start();
    }

    /**
     * Full size is applied immediately, not animated, because a finger or swipe is already on the
     * handle.
     */
    void beginInteraction() {
        interacting = true;
        handler.removeCallbacks(collapseAction);
        animate().cancel();
        setScaleX(1f);
        setAlpha(1f);
    }

    void endInteraction() {
        interacting = false;
        scheduleCollapse();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // scheduleCollapse does nothing while the view is detached, so the timer starts here.
        scheduleCollapse();
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(collapseAction);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // The pivot is reset after each size change: X at the left edge, Y at the vertical middle.
        setPivotX(0f);
        setPivotY(height / 2f);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates keep the deltas correct even while the handle itself is
                // translated.
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                moved = false;
                beginInteraction();
                return true;
            case MotionEvent.ACTION_MOVE:
                float deltaX = event.getRawX() - downRawX;
                float deltaY = event.getRawY() - downRawY;
                // Once movement passes the touch slop on either axis, moved stays true for the
                // rest of the gesture.
                if (Math.abs(deltaX) > touchSlop || Math.abs(deltaY) > touchSlop) {
                    moved = true;
                }
                return true;
            case MotionEvent.ACTION_UP:
                float upDeltaX = event.getRawX() - downRawX;
                // When closed, a rightward drag of at least triggerDistance (105 px at density
                // 2.5) opens the drawer. When open, a leftward drag of the same size closes it.
                if (!openState.getAsBoolean() && upDeltaX >= triggerDistance) {
                    openAction.run();
                    endInteraction();
                    return true;
                }
                if (openState.getAsBoolean() && upDeltaX <= -triggerDistance) {
                    closeAction.run();
                    endInteraction();
                    return true;
                }
                // A release below the trigger distance counts as a tap only if the finger never
                // left the slop area.
                if (!moved) {
                    performClick();
                }
                endInteraction();
                return true;
            case MotionEvent.ACTION_CANCEL:
                endInteraction();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        super.performClick();
        if (openState.getAsBoolean()) {
            closeAction.run();
        } else {
            openAction.run();
        }
        return true;
    }

    private void scheduleCollapse() {
        // Removing the callback before posting leaves at most one collapse pending.
        handler.removeCallbacks(collapseAction);
        if (interacting || !isAttachedToWindow()) {
            return;
        }
        handler.postDelayed(collapseAction, AUTO_COLLAPSE_DELAY_MS);
    }

    private void collapse() {
        if (interacting) {
            return;
        }
        animate().cancel();
        animate()
            .scaleX(COLLAPSED_SCALE_X)
            .alpha(COLLAPSED_ALPHA)
            .setDuration(AUTO_COLLAPSE_DURATION_MS)
            .start();
    }
}
