/*
 * Draws three dots that pulse in a wave, as a busy indicator hidden from accessibility services.
 * While the view is attached to a window, an infinite 1200 ms linear animator sweeps progress from
 * 0 to 1 and invalidates on each frame. onDraw derives each dot's opacity and radius from that
 * progress, with each dot lagging the one before it. Detaching cancels and drops the animator.
 */
package com.callatia.remoteagent;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.animation.LinearInterpolator;

final class MobileBreathingIndicator extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private ValueAnimator animator;
    private float progress;

    MobileBreathingIndicator(Context context, int color) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        paint.setColor(color);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for 46 by 18 dp by default; resolveSize lets the parent's measure spec override
        // either size.
        setMeasuredDimension(resolveSize(dp(46), widthMeasureSpec), resolveSize(dp(18), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerY = getHeight() / 2f;
        float spacing = dp(11);
        // The first and last dot centres are two spacings (22 dp) apart, so this start X centres
        // the row horizontally.
        float startX = (getWidth() - spacing * 2f) / 2f;
        for (int index = 0; index < 3; index++) {
            // Each dot lags the previous one by 0.16 of a cycle. Adding 1 keeps the value positive
            // before the modulo: at progress 0.1, dot 2 gives (0.1 - 0.32 + 1) % 1 = 0.78.
            float phase = (progress - index * 0.16f + 1f) % 1f;
            // Shifting the sine by -π/2 makes pulse 0 at phase 0, 1 at phase 0.5, and 0 again at
            // phase 1.
            float pulse = (float) ((Math.sin(phase * Math.PI * 2d - Math.PI / 2d) + 1d) / 2d);
            // Opacity runs from 72 at rest to 255 at the peak of the pulse.
            paint.setAlpha(Math.round(72f + 183f * pulse));
            // Radius grows from 2.5 dp to 3.6 dp as pulse goes from 0 to 1.
            canvas.drawCircle(startX + spacing * index, centerY, dp(2.5f + 1.1f * pulse), paint);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startAnimation();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopAnimation();
        super.onDetachedFromWindow();
    }

    private void startAnimation() {
        // Returning early keeps one animator per attach, so a second start never stacks update
        // listeners.
        if (animator != null) {
            return;
        }
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(1200);
        animator.setInterpolator(new LinearInterpolator());
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(valueAnimator -> {
            progress = (float) valueAnimator.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    private void stopAnimation() {
        if (animator == null) {
            return;
        }
        animator.cancel();
        // Clearing the field lets the next attach build a fresh animator, because startAnimation
        // returns early while the field is non-null.
        animator = null;
    }

    private int dp(int value) {
        return Math.round(value * density);
    }

    private float dp(float value) {
        return value * density;
    }
}
