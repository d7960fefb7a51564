/*
 * Builds the themed Android alert dialogs for each step of an app update: an offer to update, an
 * up-to-date notice, an error, download progress, ready to install, and a permission request. Each
 * public method assembles an AlertDialog with message views from the same small helpers, then
 * passes it to show(). show() styles the buttons and window once the dialog appears and then
 * displays it. Button presses run the caller's Runnables. The download dialog returns a
 * DownloadProgress handle, which the caller feeds with byte counts while the dialog stays open.
 */
package com.callatia.remoteagent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Locale;

final class MobileUpdateDialog {
  private MobileUpdateDialog() {}

  /**
   * Shows the offer to update, with the current and offered versions in the body, and returns it
   * already visible. onUpdate runs on the positive button and onLater on the negative one.
   */
  static AlertDialog showAvailable(
      Activity activity,
      MobileTheme theme,
      MobileUpdateStrings strings,
      MobileUpdateInfo update,
      String currentVersion,
      Runnable onUpdate,
      Runnable onLater
  ) {
    AlertDialog dialog = new AlertDialog.Builder(activity)
        .setTitle(strings.updateAvailable(update.version))
        .setView(messageView(activity, theme, strings.versionDetails(currentVersion, update)))
        .setNegativeButton(strings.later(), (ignored, which) -> onLater.run())
        .setPositiveButton(strings.updateNow(), (ignored, which) -> onUpdate.run())
        .create();
    // Back presses and outside taps cannot close this dialog, so it is only left through a button
    // and one of the two callbacks always runs.
    dialog.setCancelable(false);
    show(dialog, theme);
    return dialog;
  }

  static AlertDialog showUpToDate(Activity activity, MobileTheme theme, MobileUpdateStrings strings, String version) {
    AlertDialog dialog = new AlertDialog.Builder(activity)
        .setTitle(strings.upToDateTitle())
        .setView(messageView(activity, theme, strings.upToDateMessage(version)))
        .setPositiveButton(strings.close(), null)
        .create();
    show(dialog, theme);
    return dialog;
  }

  static AlertDialog showError(Activity activity, MobileTheme theme, MobileUpdateStrings strings, String message) {
    AlertDialog dialog = new AlertDialog.Builder(activity)
        .setTitle(strings.failedTitle())
        .setView(messageView(activity, theme, message))
        .setPositiveButton(strings.close(), null)
        .create();
    show(dialog, theme);
    return dialog;
  }

  /**
   * Builds a vertical layout with an 8dp-high horizontal bar and a status line, then shows it as a
   * non-cancelable dialog. Cancel is the only button. A totalBytes of zero or less means the size
   * is unknown.
   */
  static DownloadProgress showDownloading(
      Activity activity,
      MobileTheme theme,
      MobileUpdateStrings strings,
      long totalBytes,
      Runnable onCancel
  ) {
    LinearLayout layout = container(activity, theme);
    ProgressBar progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
    progressBar.setMax(100);
    // The bar has a 0–100 range and shows percent. With no known total there is nothing to divide
    // by, so it animates as indeterminate instead.
    progressBar.setIndeterminate(totalBytes <= 0);
    layout.addView(progressBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(activity, 8)));
    // The first text is built here rather than with strings.downloadProgress. With totalBytes 0 it
    // reads "0%  0 B / -".
    TextView progressText = text(activity, theme, "0%  0 B / " + (totalBytes <= 0 ? "-" : formatBytes(totalBytes)));
    progressText.setPadding(0, dp(activity, 10), 0, 0);
    layout.addView(progressText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    AlertDialog dialog = new AlertDialog.Builder(activity)
        .setTitle(strings.downloading())
        .setView(layout)
        .setNegativeButton(strings.cancel(), (ignored, which) -> onCancel.run())
        .create();
    dialog.setCancelable(false);
    show(dialog, theme);
    return new DownloadProgress(dialog, progressBar, progressText, strings, totalBytes);
  }

  static AlertDialog showReady(Activity activity, MobileTheme theme, MobileUpdateStrings strings, String version, Runnable onInstall) {
    AlertDialog dialog = new AlertDialog.Builder(activity)
        .setTitle(strings.readyTitle())
        .setView(messageView(activity, theme, strings.readyMessage(version)))
        .setNegativeButton(strings.later(), null)
        .setPositiveButton(strings.installNow(), (ignored, which) -> onInstall.run())
        .create();
    show(dialog, theme);
    return dialog;
  }

  static AlertDialog showPermissionRequired(
      Activity activity,
      MobileTheme theme,
      MobileUpdateStrings strings,
      Runnable onOpenSettings
  ) {
    AlertDialog dialog = new AlertDialog.Builder(activity)
        .setTitle(strings.permissionTitle())
        .setView(messageView(activity, theme, strings.permissionMessage()))
        .setNegativeButton(strings.cancel(), null)
        .setPositiveButton(strings.openSettings(), (ignored, which) -> onOpenSettings.run())
        .create();
    show(dialog, theme);
    return dialog;
  }

  private static TextView messageView(Activity activity, MobileTheme theme, String message) {
    TextView text = text(activity, theme, message);
    text.setLineSpacing(dp(activity, 3), 1f);
    text.setPadding(dp(activity, 20), dp(activity, 12), dp(activity, 20), dp(activity, 4));
    return text;
  }

  private static LinearLayout container(Activity activity, MobileTheme theme) {
    LinearLayout layout = new LinearLayout(activity);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setPadding(dp(activity, 20), dp(activity, 12), dp(activity, 20), dp(activity, 8));
    layout.setBackgroundColor(theme.card);
    return layout;
  }

  private static TextView text(Activity activity, MobileTheme theme, String value) {
    TextView text = new TextView(activity);
    text.setText(value);
    text.setTextColor(theme.text);
    text.setTextSize(12);
    text.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
    return text;
  }

  /**
   * The buttons and window are styled inside the show listener because AlertDialog creates its
   * buttons only when the dialog is first shown. Before that, getButton returns null. The window
   * gets a card-colored background with 18dp rounded corners and a 1dp border.
   */
  private static void show(AlertDialog dialog, MobileTheme theme) {
    dialog.setOnShowListener(ignored -> {
      if (dialog.getButton(AlertDialog.BUTTON_POSITIVE) != null) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(theme.primary);
      }
      if (dialog.getButton(AlertDialog.BUTTON_NEGATIVE) != null) {
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(theme.muted);
      }
      if (dialog.getWindow() != null) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(theme.card);
        background.setCornerRadius(dp(dialog.getContext(), 18));
        background.setStroke(dp(dialog.getContext(), 1), theme.border);
        dialog.getWindow().setBackgroundDrawable(background);
      }
    });
    dialog.show();
  }

  /**
   * Uses binary units and a fixed root locale, so the decimal separator is always a dot. For
   * example, 900 gives "900 B", 1536 gives "1.5 KB", and 5242880 gives "5.0 MB".
   */
  private static String formatBytes(long value) {
    if (value < 1024) return value + " B";
    if (value < 1024 * 1024) return String.format(Locale.ROOT, "%.1f KB", value / 1024.0);
    return String.format(Locale.ROOT, "%.1f MB", value / 1024.0 / 1024.0);
  }

  /**
   * Converts density-independent pixels to whole pixels. At a density of 2.0, 18dp becomes 36px,
   * and fractional results are rounded to the nearest pixel.
   */
  private static int dp(Context context, int value) {
    return Math.round(value * context.getResources().getDisplayMetrics().density);
  }

  /**
   * A handle to the open download dialog. It keeps the expected total so that later updates can
   * report against it.
   */
  static final class DownloadProgress {
    final AlertDialog dialog;
    private final ProgressBar progressBar;
    private final TextView progressText;
    private final MobileUpdateStrings strings;
    private long total;

    DownloadProgress(AlertDialog dialog, ProgressBar progressBar, TextView progressText, MobileUpdateStrings strings, long total) {
      this.dialog = dialog;
      this.progressBar = progressBar;
      this.progressText = progressText;
      this.strings = strings;
      this.total = total;
    }

    void update(long downloaded, long knownTotal) {
      // A positive knownTotal replaces the stored total, while zero or less keeps the previous
      // one. The percent is clamped to 0–100, so 3,000,000 bytes of 12,000,000 gives 25, and
      // overshooting the total still shows 100.
      if (knownTotal > 0) total = knownTotal;
      int percent = total <= 0 ? 0 : (int) Math.min(100, Math.max(0, downloaded * 100 / total));
      progressBar.setIndeterminate(total <= 0);
      progressBar.setProgress(percent);
      progressText.setText(strings.downloadProgress(percent, formatBytes(downloaded), total <= 0 ? "-" : formatBytes(total)));
    }
  }
}
