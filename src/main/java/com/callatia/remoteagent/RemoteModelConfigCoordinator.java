package com.callatia.remoteagent;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Syncs the desktop model configuration of a workspace through the broker. request and update run
 * on the main thread; handleMessage runs on the socket thread and posts what it applies, then
 * calls onChange so the settings panel redraws.
 *
 * On the wire: desktop.model_config.get {requestId, workspaceId} and desktop.model_config.update
 * {requestId, workspaceId, providerId, modelId, reasoningEffort, revision} go out;
 * desktop.model_config.state {workspaceId, config, updated} and desktop.model_config.error
 * {workspaceId, code: workspace_offline | revision_conflict, config} come back.
 */
final class RemoteModelConfigCoordinator {
    interface Sender {
        /** False when no socket takes the message. */
        boolean send(JSONObject message);
    }

    static final String NOTICE_NO_WORKSPACE = "Select an online workspace first";
    static final String NOTICE_NOT_CONNECTED = "Not connected";
    static final String NOTICE_UNSUPPORTED = "Broker does not support desktop model sync yet";
    static final String NOTICE_OFFLINE = "Workspace is offline";
    static final String NOTICE_STALE = "Model configuration changed on the desktop";
    static final String NOTICE_UPDATED = "Desktop model configuration updated";

    private static final String TYPE_PREFIX = "desktop.model_config.";

    private final Sender sender;
    private final Consumer<Runnable> mainThreadPoster;
    private final Runnable onChange;
    private final Map<String, RemoteModelConfigState> states = new HashMap<>();
    private boolean loading;
    private String notice = "";
    /** The requestId of the message awaiting its reply, so a broker error for it is claimed. */
    private volatile String pendingRequestId = "";
    private long requestCounter;

    RemoteModelConfigCoordinator(Sender sender, Consumer<Runnable> mainThreadPoster, Runnable onChange) {
        this.sender = sender;
        this.mainThreadPoster = mainThreadPoster;
        this.onChange = onChange;
    }

    void request(String workspaceId) {
        send("get", workspaceId, new JSONObject());
    }

    void update(String workspaceId, String providerId, String modelId, String reasoningEffort, String revision) {
        JSONObject fields = new JSONObject();
        try {
            fields.put("providerId", providerId);
            fields.put("modelId", modelId);
            fields.put("reasoningEffort", reasoningEffort);
            fields.put("revision", revision);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        send("update", workspaceId, fields);
    }

    RemoteModelConfigState stateFor(String workspaceId) {
        return workspaceId == null ? null : states.get(workspaceId);
    }

    boolean isLoading() {
        return loading;
    }

    String notice() {
        return notice;
    }

    /**
     * Claims every desktop.model_config.* reply, and a broker error that answers the pending
     * request (a broker without the feature rejects the type).
     */
    boolean handleMessage(JSONObject message) {
        String type = message.optString("type");
        boolean claimed = type.startsWith(TYPE_PREFIX)
                || ("error".equals(type) && !pendingRequestId.isEmpty()
                && (pendingRequestId.equals(message.optString("requestId"))
                || message.optString("message").contains(TYPE_PREFIX)));
        if (!claimed) {
            return false;
        }
        pendingRequestId = "";
        mainThreadPoster.accept(() -> {
            apply(type, message);
            onChange.run();
        });
        return true;
    }

    private void apply(String type, JSONObject message) {
        loading = false;
        String workspaceId = message.optString("workspaceId");
        JSONObject config = message.optJSONObject("config");
        if (config != null && !workspaceId.isEmpty()) {
            states.put(workspaceId, RemoteModelConfigState.fromJson(config));
        }
        if ("error".equals(type)) {
            notice = NOTICE_UNSUPPORTED;
        } else if ((TYPE_PREFIX + "error").equals(type)) {
            notice = "workspace_offline".equals(message.optString("code")) ? NOTICE_OFFLINE
                    : "revision_conflict".equals(message.optString("code")) ? NOTICE_STALE
                    : message.optString("message", "");
        } else {
            notice = message.optBoolean("updated") ? NOTICE_UPDATED : "";
        }
    }

    private void send(String action, String workspaceId, JSONObject message) {
        if (workspaceId == null || workspaceId.isEmpty()) {
            loading = false;
            notice = NOTICE_NO_WORKSPACE;
            onChange.run();
            return;
        }
        String requestId = "model-" + System.currentTimeMillis() + "-" + (++requestCounter);
        try {
            message.put("type", TYPE_PREFIX + action);
            message.put("requestId", requestId);
            message.put("workspaceId", workspaceId);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        pendingRequestId = requestId;
        boolean sent = sender.send(message);
        loading = sent;
        notice = sent ? "" : NOTICE_NOT_CONNECTED;
        if (!sent) {
            pendingRequestId = "";
        }
        onChange.run();
    }
}
