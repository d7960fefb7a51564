/*
 * Appends the update section of a settings screen to a caller's LinearLayout: a title, the
 * installed version name and code, a note that automatic checks are on, and a full-width button.
 * Text comes from MobileUpdateStrings for the given locale, and colours come from the theme. The
 * button only runs the supplied checkAction, so the caller decides what a check does. No state is
 * kept, and every size goes through dp, which scales by the screen density.
 */
package com.callatia.remoteagent;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

final class MobileUpdateSettingsView {
    /**
     * Only static helpers; no instances.
     */
    private MobileUpdateSettingsView() {
    }

    /**
     * Adds the views at the end of parent in a fixed order, so calling it twice adds the section
     * twice.
     */
    static void append(Activity activity,
                       LinearLayout parent,
                       MobileTheme theme,
                       MobileStrings.LocaleName locale,
                       Runnable checkAction) {
        MobileUpdateStrings strings = new MobileUpdateStrings(locale);
        LinearLayout.LayoutParams titleParams = matchWidthWrapHeight();
        titleParams.setMargins(0, dp(activity, 16), 0, 0);
        parent.addView(text(activity, strings.sectionTitle(), 11, theme.text, Typeface.BOLD),
                titleParams);

        TextView version = text(activity,
                strings.currentVersion(MobileUpdateVerifier.installedVersionName(activity),
                        MobileUpdateVerifier.installedVersionCode(activity)),
                10,
                theme.muted,
                Typeface.NORMAL);
        version.setPadding(dp(activity, 2), dp(activity, 5), 0, 0);
        parent.addView(version, matchWidthWrapHeight());

        TextView automatic = text(activity, strings.automaticCheckEnabled(),
                9, theme.muted, Typeface.NORMAL);
        automatic.setPadding(dp(activity, 2), dp(activity, 3), 0, 0);
        parent.addView(automatic, matchWidthWrapHeight());

        Button check = new Button(activity);
        check.setAllCaps(false);
        check.setText(strings.checkUpdates());
        check.setTextColor(theme.primary);
        check.setTextSize(11f);
        check.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        // Clearing the minimum height lets the 40 dp height set in params take effect.
        check.setMinHeight(0);
        // A 999 dp radius is far larger than the 40 dp height, which gives the button fully
        // rounded ends.
        check.setBackground(rounded(activity, theme.card, 999, theme.border));
        check.setOnClickListener(v -> checkAction.run());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(activity, 40));
        params.setMargins(0, dp(activity, 8), 0, 0);
        parent.addView(check, params);
    }

    private static TextView text(Activity activity,
                                 String value,
                                 int sizeSp,
                                 int color,
                                 int style) {
        TextView view = new TextView(activity);
        view.setText(value);
        // The one-argument setTextSize reads the value as sp, so the text follows the user's font
        // scale.
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        view.setTypeface(Typeface.DEFAULT, style);
        return view;
    }

    private static GradientDrawable rounded(Activity activity,
                                            int fill,
                                            int radiusDp,
                                            int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(activity, radiusDp));
        drawable.setStroke(dp(activity, 1), stroke);
        return drawable;
    }

    private static LinearLayout.LayoutParams matchWidthWrapHeight() {
        return new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Example: at density 2.0, 16 dp becomes 32 px, and at density 1.5, 5 dp is 7.5, which rounds
     * to 8 px.
     */
    private static int dp(Activity activity, int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
