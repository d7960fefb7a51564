/*
 * Represents one chat message and provides builders for a completed user message and an empty
 * assistant reply in progress, plus conversion to and from JSON for storage. id, role and
 * createdAt are fixed after construction, while content, status, model and reasoningEffort are
 * fields the activity can change as a reply streams and ends.
 */
package com.callatia.remoteagent;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

final class LocalChatMessage {
    /**
     * The only two roles fromJson accepts.
     */
    static final String ROLE_USER = "user";
    static final String ROLE_ASSISTANT = "assistant";

    final String id;
    final String role;
    String content;
    final long createdAt;
    /**
     * The shown code sets completed, running, failed and cancelled.
     */
    String status;
    String model;
    String reasoningEffort;

    LocalChatMessage(
        String id,
        String role,
        String content,
        long createdAt,
        String status,
        String model,
        String reasoningEffort
    ) {
        this.id = id;
        this.role = role;
        this.content = content;
        this.createdAt = createdAt;
        this.status = status;
        this.model = model;
        this.reasoningEffort = reasoningEffort;
    }

    static LocalChatMessage user(String content) {
        long now = System.currentTimeMillis();
        return new LocalChatMessage(
            "local-message-" + UUID.randomUUID(),
            ROLE_USER,
            content,
            now,
            "completed",
            "",
            ""
        );
    }

    /**
     * Copies the model and reasoning effort from the config at send time, so later config changes
     * do not relabel this reply.
     */
    static LocalChatMessage pendingAssistant(LocalAgentConfig config) {
        long now = System.currentTimeMillis();
        return new LocalChatMessage(
            "local-message-" + UUID.randomUUID(),
            ROLE_ASSISTANT,
            "",
            now,
            "running",
            config.model,
            config.reasoningEffort
        );
    }

    static LocalChatMessage fromJson(JSONObject object) {
        if (object == null) {
            return null;
        }
        String id = object.optString("id", "").trim();
        String role = object.optString("role", "").trim();
        // A blank id or any role other than the two constants yields null instead of a message.
        if (id.isEmpty() || (!ROLE_USER.equals(role) && !ROLE_ASSISTANT.equals(role))) {
            return null;
        }
        // Missing fields get defaults: empty content, the current time, status completed, and an
        // empty model and effort.
        return new LocalChatMessage(
            id,
            role,
            object.optString("content", ""),
            object.optLong("createdAt", System.currentTimeMillis()),
            object.optString("status", "completed"),
            object.optString("model", ""),
            object.optString("reasoningEffort", "")
        );
    }

    JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("id", id);
            object.put("role", role);
            object.put("content", content);
            object.put("createdAt", createdAt);
            object.put("status", status);
            // An empty model or effort is left out of the JSON, and fromJson reads it back as an
            // empty string.
            if (!model.isEmpty()) {
                object.put("model", model);
            }
            if (!reasoningEffort.isEmpty()) {
                object.put("reasoningEffort", reasoningEffort);
            }
        } catch (JSONException error) {
            // Rethrown as IllegalStateException, the type the activity catches to show a storage
            // notice.
            throw new IllegalStateException("Unable to serialize local chat message", error);
        }
        return object;
    }
}
