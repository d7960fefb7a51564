/*
 * Styles the activity's system bars and keeps a root view padded clear of the status bar, the
 * navigation bar and the on-screen keyboard. apply colours both bars with the theme background.
 * applyInsets records the view's starting padding once and adds the current inset sizes to it on
 * every inset or layout pass, reading insets directly on R and later and measuring the visible
 * frame on older platforms.
 */
package com.callatia.remoteagent;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;

final class MobileWindowStyle {
    private MobileWindowStyle() {}

    static void apply(Activity activity, MobileTheme theme) {
        Window window = activity.getWindow();
        window.setStatusBarColor(theme.background);
        window.setNavigationBarColor(theme.background);
        // A light theme asks for dark bar icons; setSystemUiVisibility replaces every flag, so a
        // dark theme clears them all.
        int flags = theme.dark
                ? 0
                : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        window.getDecorView().setSystemUiVisibility(flags);
    }

    static void applyInsets(View root) {
        // Captured once, so repeated inset dispatches add to the original padding instead of
        // piling up.
        int left = root.getPaddingLeft();
        int top = root.getPaddingTop();
        int right = root.getPaddingRight();
        int bottom = root.getPaddingBottom();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            root.setOnApplyWindowInsetsListener((view, insets) -> {
                int keyboard = insets.getInsets(WindowInsets.Type.ime()).bottom;
                int navigation = insets.getInsets(WindowInsets.Type.navigationBars()).bottom;
                // Keyboard and navigation bar overlap at the bottom, so only the larger is added:
                // a 48px navigation bar and an 800px keyboard give bottom + 800.
                setPadding(
                        view,
                        left,
                        top + insets.getInsets(WindowInsets.Type.statusBars()).top,
                        right,
                        bottom + Math.max(navigation, keyboard));
                return insets;
            });
        } else {
            // Single-element arrays let the inset listener pass its latest values to the layout
            // listener below.
            int[] statusHeight = new int[] { 0 };
            int[] navigationHeight = new int[] { 0 };
            root.setOnApplyWindowInsetsListener((view, insets) -> {
                statusHeight[0] = insets.getSystemWindowInsetTop();
                navigationHeight[0] = insets.getSystemWindowInsetBottom();
                setPadding(view, left, top + statusHeight[0], right, bottom + navigationHeight[0]);
                return insets;
            });
            Rect visibleFrame = new Rect();
            // Older platforms don't report the keyboard as an inset, so infer it from the visible frame.
            root.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
                root.getWindowVisibleDisplayFrame(visibleFrame);
                int keyboard = root.getRootView().getHeight() - visibleFrame.bottom;
                int threshold = root.getRootView().getHeight() / 5;
                // Example: a root height of 2000 gives a threshold of 400; a visible bottom of
                // 1200 means an 800px keyboard, which is used, while a 96px gap counts as no
                // keyboard and the navigation height is used.
                int extra = keyboard > threshold ? keyboard : navigationHeight[0];
                setPadding(root, left, top + statusHeight[0], right, bottom + Math.max(navigationHeight[0], extra));
            });
        }
        // Requests the first inset dispatch so the padding applies straight away.
        root.requestApplyInsets();
    }

    private static void setPadding(View view, int left, int top, int right, int bottom) {
        // Setting padding requests a new layout, which would fire the global layout listener
        // again, so unchanged padding is skipped.
        if (view.getPaddingLeft() != left
                || view.getPaddingTop() != top
                || view.getPaddingRight() != right
                || view.getPaddingBottom() != bottom) {
            view.setPadding(left, top, right, bottom);
        }
    }
}
