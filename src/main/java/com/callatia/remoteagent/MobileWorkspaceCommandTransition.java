/*
 * Holds the state of at most one pending workspace command. start records the command and resets
 * every flag; the desktop first reports acceptance, then a snapshot for the same workspace that
 * marks it current with a non-empty session id makes the transition ready and fixes that session
 * id. A failure stops progress, clear ends tracking, and calls carrying another request id are
 * ignored.
 */
package com.callatia.remoteagent;

/**
 * Tracks one pending workspace command and distinguishes desktop acceptance
 * from the authoritative workspace snapshot.
 */
final class MobileWorkspaceCommandTransition {
    private String requestId;
    private String workspaceId;
    private String authoritativeSessionId;
    private String commandText;
    private String workspaceLabel;
    private long startedAt;
    private boolean desktopAccepted;
    private boolean failed;
    private boolean ready;

    void start(String requestId, String workspaceId, String commandText, String workspaceLabel, long timestamp) {
        this.requestId = requestId;
        this.workspaceId = workspaceId;
        this.authoritativeSessionId = null;
        this.commandText = commandText;
        this.workspaceLabel = workspaceLabel;
        this.startedAt = timestamp;
        this.desktopAccepted = false;
        this.failed = false;
        this.ready = false;
    }

    boolean isActive() {
        return requestId != null;
    }

    boolean isBlocking() {
        // A failed command stays active until clear but no longer blocks.
        return isActive() && !failed;
    }

    boolean matchesRequest(String candidateRequestId) {
        // A null candidate never matches, and nothing matches after clear.
        return requestId != null && requestId.equals(candidateRequestId);
    }

    boolean matchesWorkspace(String candidateWorkspaceId) {
        return workspaceId != null && workspaceId.equals(candidateWorkspaceId);
    }

    void markDesktopAccepted(String candidateRequestId) {
        if (matchesRequest(candidateRequestId)) desktopAccepted = true;
    }

    void markFailed(String candidateRequestId) {
        if (matchesRequest(candidateRequestId)) failed = true;
    }

    void observeWorkspaceSnapshot(
            String candidateWorkspaceId,
            boolean workspaceCurrent,
            String candidateSessionId
    ) {
        // Once ready, later snapshots cannot replace the stored session id.
        if (!matchesWorkspace(candidateWorkspaceId) || failed || ready) return;
        // A snapshot arriving before desktop acceptance is dropped, not remembered, so only a
        // later snapshot can complete the transition.
        if (!desktopAccepted) return;
        // A snapshot in which the workspace is not yet current, or with a blank session id,
        // leaves the transition waiting.
        if (workspaceCurrent && candidateSessionId != null && !candidateSessionId.isEmpty()) {
            authoritativeSessionId = candidateSessionId;
            ready = true;
        }
    }

    boolean shouldHoldWorkspaceSnapshot(String candidateWorkspaceId) {
        // Still true after a failure, since ready stays false, until clear or a new start.
        return matchesWorkspace(candidateWorkspaceId) && !ready;
    }

    boolean isReady() { return ready; }
    boolean isDesktopAccepted() { return desktopAccepted; }
    String requestId() { return requestId; }
    String workspaceId() { return workspaceId; }
    String authoritativeSessionId() { return authoritativeSessionId; }
    /**
     * Stored nulls come back as "" so callers can show the values directly.
     */
    String commandText() { return commandText == null ? "" : commandText; }
    String workspaceLabel() { return workspaceLabel == null ? "" : workspaceLabel; }
    long startedAt() { return startedAt; }

    void clear() {
        requestId = null;
        workspaceId = null;
        authoritativeSessionId = null;
        commandText = null;
        workspaceLabel = null;
        startedAt = 0;
        desktopAccepted = false;
        failed = false;
        ready = false;
    }
}
