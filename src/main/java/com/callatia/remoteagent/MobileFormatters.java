/*
 * Stateless helpers that turn raw values into display text, images and colors. They cover time
 * labels, avatar bitmaps from data URLs, workspace ids and one-letter labels, and
 * connection-status colors taken from a MobileTheme. A new SimpleDateFormat is built on every
 * call, so no formatter instance is shared.
 */
package com.callatia.remoteagent;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

final class MobileFormatters {
    private MobileFormatters() {
    }

    static String timeLabel() {
        // Current time in 24-hour hours:minutes form, using the default locale.
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());
    }

    static String timeLabel(long epochMillis) {
        // A zero or negative timestamp falls back to the current time, shown without a date.
        if (epochMillis <= 0) {
            return timeLabel();
        }
        // Month-day followed by the 24-hour time of the given instant.
        return new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(new Date(epochMillis));
    }

    static Bitmap decodeAvatarDataUrl(String value) {
        // Only image data URLs are accepted. The text after the first comma is decoded as Base64.
        // The result is null when that text is missing, when decoding throws, or when
        // BitmapFactory cannot decode the bytes.
        if (value == null || !value.startsWith("data:image/")) {
            return null;
        }
        int comma = value.indexOf(',');
        if (comma < 0 || comma + 1 >= value.length()) {
            return null;
        }
        try {
            byte[] bytes = Base64.decode(value.substring(comma + 1), Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    static String workspaceId(JSONObject workspace) {
        String id = workspace.optString("id");
        // An empty id falls back to the label, and a missing label falls back to "workspace".
        return id.isEmpty() ? workspace.optString("label", "workspace") : id;
    }

    static String shortLabel(String value) {
        String trimmed = value == null ? "" : value.trim();
        // The first character of the trimmed text, uppercased; " alpha " gives "A", and blank or
        // null gives "W".
        return trimmed.isEmpty() ? "W" : trimmed.substring(0, 1).toUpperCase(Locale.ROOT);
    }

    static String shortAvatarLabel(String value) {
        String trimmed = value == null ? "" : value.trim();
        if (trimmed.isEmpty()) {
            return "AI";
        }
        // When at least two ASCII letters or digits remain, up to three are used: "my bot" gives
        // "MYB". Otherwise the first two trimmed characters are used: "x!" gives "X!".
        String compact = trimmed.replaceAll("[^A-Za-z0-9]", "");
        if (compact.length() >= 2) {
            return compact.substring(0, Math.min(3, compact.length())).toUpperCase(Locale.ROOT);
        }
        return trimmed.substring(0, Math.min(2, trimmed.length())).toUpperCase(Locale.ROOT);
    }

    static int connectionColor(MobileTheme theme, String status) {
        if (isConnectionError(status)) {
            return theme.danger;
        }
        // Active or in-progress statuses show the success color; anything else not in the error
        // set, null included, shows muted.
        return "logged_in".equals(status) || "authenticating".equals(status) || "connecting".equals(status)
            ? theme.success
            : theme.muted;
    }

    static int connectionBackground(MobileTheme theme, String status) {
        // Same classification as connectionColor, applied to the background color.
        if (isConnectionError(status)) {
            return theme.dangerBackground();
        }
        return "logged_in".equals(status) || "authenticating".equals(status) || "connecting".equals(status)
            ? theme.successBackground()
            : theme.secondary;
    }

    private static boolean isConnectionError(String status) {
        // These six statuses are checked first, so an error status always maps to the danger
        // colors.
        return "missing_broker".equals(status)
            || "invalid_broker".equals(status)
            || "connection_failed".equals(status)
            || "disconnected".equals(status)
            || "server_error".equals(status)
            || "auth_failed".equals(status);
    }
}
