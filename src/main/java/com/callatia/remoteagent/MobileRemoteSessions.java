package com.callatia.remoteagent;

import java.util.List;

import org.json.JSONObject;

/**
 * Look-ups over the live workspace and session lists owned by MainActivity. The lists are read at
 * call time, so refilling them in place is seen at once.
 */
final class MobileRemoteSessions {
    private final List<JSONObject> workspaces;
    private final List<SessionItem> sessions;

    MobileRemoteSessions(List<JSONObject> workspaces, List<SessionItem> sessions) {
        this.workspaces = workspaces;
        this.sessions = sessions;
    }

    /** Null for -1 or any index outside the current list. */
    JSONObject selectedWorkspace(int index) {
        return index < 0 || index >= workspaces.size() ? null : workspaces.get(index);
    }

    /** Null when no workspace is at that index. */
    String selectedWorkspaceId(int index) {
        JSONObject workspace = selectedWorkspace(index);
        return workspace == null ? null : MobileFormatters.workspaceId(workspace);
    }

    /** -1 when the id is null or not in the list. */
    int findWorkspaceIndex(String workspaceId) {
        if (workspaceId == null) {
            return -1;
        }
        for (int i = 0; i < workspaces.size(); i++) {
            if (workspaceId.equals(MobileFormatters.workspaceId(workspaces.get(i)))) {
                return i;
            }
        }
        return -1;
    }

    SessionItem findSession(String sessionId) {
        if (sessionId == null) {
            return null;
        }
        for (SessionItem session : sessions) {
            if (sessionId.equals(session.id)) {
                return session;
            }
        }
        return null;
    }

    boolean hasSession(String workspaceId) {
        for (SessionItem session : sessions) {
            if (session.workspaceId.equals(workspaceId)) {
                return true;
            }
        }
        return false;
    }
}
