package com.callatia.remoteagent;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;

/**
 * Remote messages this phone's user deleted, keyed by user, session and message id. The keys are
 * the string set MainActivity keeps in SharedPreferences, so a deletion outlives the process.
 */
final class MobileRemoteMessageDeletions {
    private final Set<String> keys = new HashSet<String>();

    void restore(Set<String> stored) {
        keys.clear();
        if (stored != null) {
            keys.addAll(stored);
        }
    }

    /** A copy: SharedPreferences must not be handed a set that changes later. */
    Set<String> snapshot() {
        return new HashSet<String>(keys);
    }

    void delete(String username, String sessionId, String messageId) {
        keys.add(key(username, sessionId, messageId));
    }

    boolean contains(String username, String sessionId, String messageId) {
        return messageId != null && !messageId.isEmpty()
                && keys.contains(key(username, sessionId, messageId));
    }

    /** A JSON array of the three parts, so no part can run into the next. */
    private static String key(String username, String sessionId, String messageId) {
        return new JSONArray().put(username).put(sessionId).put(messageId).toString();
    }
}
