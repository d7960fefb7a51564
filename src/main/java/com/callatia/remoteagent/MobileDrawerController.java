/*
 * Runs a drawer that slides in from the left edge over a scrim, with an edge handle that opens and
 * closes it. The constructor adds the handle to the root and hides the drawer and scrim. It then
 * waits for layout and snaps the drawer closed. setOpen is the single place that changes state: it
 * moves the drawer between translation 0 and an off-screen closedX, fades the scrim, and moves the
 * handle to the drawer's right edge. When the drawer is a SwipeDismissLinearLayout, its swipe
 * callbacks move the handle and scrim during a drag.
 */
package com.callatia.remoteagent;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.Collections;

final class MobileDrawerController implements SwipeDismissLinearLayout.Listener {
    private final FrameLayout root;
    private final LinearLayout drawer;
    private final View scrim;
    private final MobileDrawerHandle handle;
    /**
     * Extra pixels pushed past the drawer's width when closed. For example, a 300 px drawer with
     * closedExtra 24 closes at translationX -324.
     */
    private final int closedExtra;
    private final String openDescription;
    private final String closeDescription;
    private boolean open;

    MobileDrawerController(
        Activity activity,
        FrameLayout root,
        LinearLayout drawer,
        View scrim,
        int backgroundColor,
        int strokeColor,
        int textColor,
        int handleWidth,
        int handleHeight,
        int closedExtra,
        String openDescription,
        String closeDescription
    ) {
        this.root = root;
        this.drawer = drawer;
        this.scrim = scrim;
        this.closedExtra = closedExtra;
        this.openDescription = openDescription;
        this.closeDescription = closeDescription;
        // The handle reads state through isOpen and acts only through animated setOpen calls, so a
        // tap or drag on it goes through the same path as any other open or close.
        handle = new MobileDrawerHandle(
            activity,
            this::isOpen,
            () -> setOpen(true, true),
            () -> setOpen(false, true)
        );
        handle.setAllCaps(false);
        handle.setText("›");
        handle.setTextColor(textColor);
        handle.setTextSize(22);
        handle.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        handle.setPadding(0, 0, 0, 0);
        handle.setMinHeight(0);
        handle.setMinWidth(0);
        handle.setElevation(0);
        handle.setBackground(edgeBackground(activity, backgroundColor, strokeColor));
        handle.setContentDescription(openDescription);
        root.addView(handle, new FrameLayout.LayoutParams(handleWidth, handleHeight, Gravity.CENTER_VERTICAL | Gravity.START));
        // On Android Q and later, the handle's bounds are excluded from system edge gestures so a
        // drag on it reaches the handle. The call is posted because the handle's width and height
        // are zero until it has been laid out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            handle.post(() -> handle.setSystemGestureExclusionRects(
                Collections.singletonList(new Rect(0, 0, handle.getWidth(), handle.getHeight()))
            ));
        }
        if (drawer instanceof SwipeDismissLinearLayout) {
            ((SwipeDismissLinearLayout) drawer).setSwipeListener(this);
        }
        // INVISIBLE rather than GONE keeps the drawer laid out, so its width is known when closedX
        // is computed.
        drawer.setVisibility(View.INVISIBLE);
        scrim.setVisibility(View.GONE);
        // Posted so the drawer has a measured width before the first closed position is set. It
        // then reveals the handle briefly.
        root.post(() -> {
            setOpen(false, false);
            handle.revealTemporarily();
        });
    }

    boolean isOpen() {
        return open;
    }

    void setOpen(boolean open, boolean animated) {
        // The flag is set before any animation, so isOpen and the handle report the target state
        // even while the animation is still running.
        this.open = open;
        final float closedX = -drawer.getWidth() - closedExtra;
        final float openHandleX = open ? openHandleX() : 0f;
        // Running animations are cancelled so the new ones start from the current positions. A
        // cancelled ViewPropertyAnimator skips its withEndAction, so reopening mid-close keeps the
        // drawer from later being set invisible.
        drawer.animate().cancel();
        scrim.animate().cancel();
        handle.animate().cancel();
        handle.revealTemporarily();
        handle.setText(open ? "‹" : "›");
        handle.setContentDescription(open ? closeDescription : openDescription);
        if (open) {
            drawer.setVisibility(View.VISIBLE);
            scrim.setVisibility(View.VISIBLE);
            if (!animated) {
                drawer.setTranslationX(0f);
                scrim.setAlpha(1f);
                handle.setTranslationX(openHandleX);
                return;
            }
            // A drawer sitting at 0 is first jumped to closedX so it visibly slides in. A drawer
            // caught part-way through closing animates from where it is instead.
            if (drawer.getTranslationX() == 0f) {
                drawer.setTranslationX(closedX);
            }
            drawer.animate()
                .translationX(0f)
                .setInterpolator(new DecelerateInterpolator(1.8f))
                .setDuration(280)
                .start();
            // The scrim fade always restarts from fully transparent.
            scrim.setAlpha(0f);
            scrim.animate()
                .alpha(1f)
                .setInterpolator(new DecelerateInterpolator())
                .setDuration(220)
                .start();
            handle.animate()
                .translationX(openHandleX)
                .setInterpolator(new DecelerateInterpolator(1.8f))
                .setDuration(280)
                .start();
        } else {
            if (!animated) {
                drawer.setTranslationX(closedX);
                drawer.setVisibility(View.INVISIBLE);
                scrim.setVisibility(View.GONE);
                scrim.setAlpha(0f);
                handle.setTranslationX(0f);
                return;
            }
            // Visibility is dropped only in the end action, so the drawer stays drawn while it
            // slides out.
            drawer.animate()
                .translationX(closedX)
                .setInterpolator(new AccelerateInterpolator(1.35f))
                .setDuration(240)
                .withEndAction(() -> drawer.setVisibility(View.INVISIBLE))
                .start();
            scrim.animate()
                .alpha(0f)
                .setInterpolator(new AccelerateInterpolator())
                .setDuration(190)
                .withEndAction(() -> scrim.setVisibility(View.GONE))
                .start();
            handle.animate()
                .translationX(0f)
                .setInterpolator(new AccelerateInterpolator(1.35f))
                .setDuration(240)
                .start();
        }
    }

    @Override
    public void onSwipeProgress(float offsetX) {
        handle.beginInteraction();
        handle.animate().cancel();
        // The handle follows the drag from its open position and never goes left of 0. With
        // openHandleX 300 and offsetX -120, it sits at 180.
        handle.setTranslationX(Math.max(0f, openHandleX() + offsetX));
        // Drag distance as a fraction of the drawer's width; Math.max(1f, ...) avoids dividing by
        // zero on a zero width. A -150 px drag on a 300 px drawer gives 0.5, so the scrim alpha is
        // 0.5.
        float progress = Math.min(1f, Math.abs(offsetX) / Math.max(1f, drawer.getWidth()));
        scrim.setAlpha(Math.max(0f, 1f - progress));
    }

    @Override
    public void onSwipeDismiss() {
        // Closes with animation from the dragged positions, then restarts the handle's collapse
        // timer.
        setOpen(false, true);
        handle.endInteraction();
    }

    @Override
    public void onSwipeCancelled() {
        // Slides the handle back to the drawer edge and fades the scrim back to fully opaque.
        handle.animate()
            .translationX(openHandleX())
            .setInterpolator(new DecelerateInterpolator())
            .setDuration(180)
            .start();
        scrim.animate()
            .alpha(1f)
            .setInterpolator(new DecelerateInterpolator())
            .setDuration(180)
            .start();
        handle.endInteraction();
    }

    /**
     * Returns the translation that puts the handle's left edge at the drawer's right edge, clamped
     * so the handle stays inside the root. With handle left 0 and width 40, root width 1080 and
     * drawer right 300, this gives min(1040, 300) = 300.
     */
    private float openHandleX() {
        float drawerRight = drawer.getRight();
        float maxX = root.getWidth() - handle.getWidth() - handle.getLeft();
        return Math.max(0f, Math.min(maxX, drawerRight - handle.getLeft()));
    }

    /**
     * Radii come in x/y pairs for top-left, top-right, bottom-right and bottom-left, so only the
     * right-hand corners are rounded. The stroke is at least 1 px.
     */
    private static GradientDrawable edgeBackground(Activity activity, int color, int strokeColor) {
        float density = activity.getResources().getDisplayMetrics().density;
        float radius = 14f * density;
        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        background.setStroke(Math.max(1, Math.round(density)), strokeColor);
        background.setCornerRadii(new float[]{0f, 0f, radius, radius, radius, radius, 0f, 0f});
        return background;
    }
}
