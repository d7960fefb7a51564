package com.callatia.remoteagent;

import java.util.HashMap;
import java.util.Map;

/**
 * Remembers which session each sent command belongs to, so status replies reach that session and
 * Stop finds the command to cancel. Used on the main thread only.
 */
final class MobileRemoteCommandTracker {
    private final Map<String, String> sessionByRequest = new HashMap<String, String>();

    void start(String requestId, String sessionId) {
        sessionByRequest.put(requestId, sessionId);
    }

    /** The session of a tracked request, or null once it finished or was never sent. */
    String sessionId(String requestId) {
        return requestId == null ? null : sessionByRequest.get(requestId);
    }

    /** The newest tracked request of a session, or null when none is running there. */
    String requestId(String sessionId) {
        String latest = null;
        for (Map.Entry<String, String> entry : sessionByRequest.entrySet()) {
            // Request ids are "cmd-" plus the send time, so the greatest one is the newest.
            if (entry.getValue().equals(sessionId)
                    && (latest == null || entry.getKey().compareTo(latest) > 0)) {
                latest = entry.getKey();
            }
        }
        return latest;
    }

    void finish(String requestId) {
        sessionByRequest.remove(requestId);
    }

    /** Moves a tracked request to another session, such as the desktop's own session. */
    void rebind(String requestId, String sessionId) {
        if (sessionByRequest.containsKey(requestId)) {
            sessionByRequest.put(requestId, sessionId);
        }
    }
}
