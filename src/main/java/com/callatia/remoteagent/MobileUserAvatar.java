/*
 * Builds a round avatar view: a FrameLayout with a diagonal gradient and a 1dp border, holding
 * either the given bitmap, centre-cropped, or bold centred initials when the bitmap is null.
 * create sets no size on the container, so the caller's layout params decide it.
 */
package com.callatia.remoteagent;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

final class MobileUserAvatar {
    private MobileUserAvatar() {}

    static View create(
            Activity activity,
            Bitmap avatar,
            String fallbackInitials,
            int backgroundStart,
            int backgroundEnd,
            int border,
            int fallbackTextColor) {
        FrameLayout container = new FrameLayout(activity);
        container.setBackground(background(activity, backgroundStart, backgroundEnd, border));
        // Clips children to the background's rounded outline, so the square bitmap is cut to the
        // round shape.
        container.setClipToOutline(true);
        // The initials serve as the accessibility description even when the bitmap is shown.
        container.setContentDescription(fallbackInitials);

        if (avatar != null) {
            ImageView image = new ImageView(activity);
            image.setImageBitmap(avatar);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            container.addView(image, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            TextView initials = new TextView(activity);
            initials.setText(fallbackInitials);
            initials.setTextColor(fallbackTextColor);
            // A plain-number text size is in sp, so it scales with the user's font setting.
            initials.setTextSize(10);
            initials.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            initials.setGravity(Gravity.CENTER);
            container.addView(initials, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return container;
    }

    private static GradientDrawable background(Activity activity, int start, int end, int border) {
        GradientDrawable background = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[] { start, end });
        // A 999dp radius is more than half of any usual avatar size, which turns the shape into a
        // full circle or pill.
        background.setCornerRadius(dp(activity, 999));
        background.setStroke(dp(activity, 1), border);
        return background;
    }

    private static int dp(Activity activity, int value) {
        // Example: at density 2.75, 1dp gives 2.75, rounded to a 3px stroke.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
