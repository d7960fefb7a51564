package com.callatia.remoteagent;

import java.util.ArrayList;
import java.util.List;

/**
 * One remote session row and its conversation. The ids are fixed; title, status and messages are
 * rewritten in place as commands run and snapshots arrive.
 */
final class SessionItem {
    final String id;
    final String workspaceId;
    String title = "";
    /** A MobileStrings.sessionTitle key ("current", "desktop", "new") that replaces the title. */
    String titleKey;
    String subtitle = "";
    String updatedAt = "";
    String status = "";
    final List<MessageItem> messages = new ArrayList<MessageItem>();

    SessionItem(String id, String workspaceId) {
        this.id = id;
        this.workspaceId = workspaceId;
    }
}
