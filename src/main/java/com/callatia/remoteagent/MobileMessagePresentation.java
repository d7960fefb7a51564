package com.callatia.remoteagent;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Status and message rules shared by MainActivity and WorkspaceScreen. The status names are the
 * ones MobileStrings.statusLabel knows.
 */
final class MobileMessagePresentation {
    private static final int TITLE_LIMIT = 24;

    private MobileMessagePresentation() {
    }

    /**
     * Collapses whitespace runs and cuts at 24 characters, adding "...".
     */
    static String titleFromCommand(String command) {
        String compact = command == null ? "" : command.replaceAll("\\s+", " ").trim();
        return compact.length() > TITLE_LIMIT ? compact.substring(0, TITLE_LIMIT) + "..." : compact;
    }

    /** A status after which the desktop sends nothing more for that command. */
    static boolean isTerminalCommandStatus(String status) {
        return "completed".equals(status)
                || "done".equals(status)
                || "failed".equals(status)
                || "error".equals(status)
                || "rejected".equals(status)
                || "cancelled".equals(status);
    }

    /** A command that was sent and has not ended yet; such replies show the breathing indicator. */
    static boolean isWaitingStatus(String status) {
        return "queued".equals(status)
                || "sent".equals(status)
                || "accepted".equals(status)
                || "preparing".equals(status)
                || "running".equals(status)
                || "cancelling".equals(status);
    }

    /** A session status under which the send button turns into Stop. */
    static boolean isActiveCommandStatus(String status) {
        return isWaitingStatus(status);
    }

    /**
     * The desktop_* key MobileStrings.localMessage translates, or null when the desktop sent its
     * own text, which commandStatusBody then returns.
     */
    static String commandStatusBodyKey(String status, String message) {
        if (message != null && !message.trim().isEmpty()) {
            return null;
        }
        if ("queued".equals(status) || "sent".equals(status)) {
            return "desktop_waiting";
        }
        if ("accepted".equals(status) || "running".equals(status)) {
            return "desktop_running";
        }
        if ("cancelling".equals(status)) {
            return "desktop_cancelling";
        }
        if ("cancelled".equals(status)) {
            return "desktop_cancelled";
        }
        if ("completed".equals(status) || "done".equals(status)) {
            return "desktop_completed";
        }
        if ("failed".equals(status) || "error".equals(status) || "rejected".equals(status)) {
            return "desktop_failed";
        }
        return null;
    }

    /** The desktop's own text, or the bare status name when it sent none. */
    static String commandStatusBody(String status, String message) {
        String text = message == null ? "" : message.trim();
        return text.isEmpty() ? (status == null ? "" : status) : text;
    }

    /** The trailing assistant placeholder of a command that is still on its way. */
    static boolean isCommandProgressMessage(MessageItem message) {
        return message != null && !message.user && isWaitingStatus(message.meta);
    }

    /**
     * The desktop's status when it sent one, else "empty" for a session without messages and
     * "synced" for the rest.
     */
    static String sessionStatusLabel(String status, JSONArray messages) {
        if (status != null && !status.isEmpty()) {
            return status;
        }
        return messages == null || messages.length() == 0 ? "empty" : "synced";
    }

    /** The model that wrote a desktop reply, which MobileModelAvatar maps to its brand. */
    static String assistantAvatarLabel(JSONObject messageJson) {
        String model = messageJson == null ? "" : messageJson.optString("model", "").trim();
        return model.isEmpty() ? "AI" : model;
    }
}
