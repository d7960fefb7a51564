/*
 * Holds the current avatar data URL in process-wide static state and tells registered listeners
 * when it changes. updateAvatar trims the value, swaps it under the class lock, then notifies a
 * copy of the listener set outside the lock, in registration order.
 */
package com.callatia.remoteagent;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Single source of truth for the active mobile user's presentation across screens.
 */
final class MobileUserProfileSession {
    interface Listener {
        void onAvatarChanged(String avatarDataUrl);
    }

    private static final Set<Listener> LISTENERS = new LinkedHashSet<>();
    private static String avatarDataUrl = "";

    private MobileUserProfileSession() {}

    static synchronized String avatarDataUrl() {
        return avatarDataUrl;
    }

    static boolean updateAvatar(String value) {
        String normalized = value == null ? "" : value.trim();
        List<Listener> callbacks;
        synchronized (MobileUserProfileSession.class) {
            // null, blank or unchanged values (after trimming) notify nobody and return false.
            if (normalized.equals(avatarDataUrl)) return false;
            avatarDataUrl = normalized;
            callbacks = new ArrayList<>(LISTENERS);
        }
        // Callbacks run on the caller's thread and may add or remove listeners without affecting
        // this loop.
        for (Listener callback : callbacks) callback.onAvatarChanged(normalized);
        return true;
    }

    static void clear() {
        updateAvatar("");
    }

    static synchronized void addListener(Listener listener) {
        LISTENERS.add(listener);
    }

    static synchronized void removeListener(Listener listener) {
        LISTENERS.remove(listener);
    }
}
