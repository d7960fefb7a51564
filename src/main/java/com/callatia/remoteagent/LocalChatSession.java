package com.callatia.remoteagent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One chat conversation with its messages in order, oldest first. Persisted as JSON, where only
 * the newest 100 messages are written or read back.
 */
final class LocalChatSession {
    final String id;
    String title;
    final List<LocalChatMessage> messages = new ArrayList<>();
    final long createdAt;
    long updatedAt;

    LocalChatSession(String id, String title, long createdAt, long updatedAt) {
        this.id = id;
        this.title = title;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
    }

    static LocalChatSession fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        String id = json.optString("id", "").trim();
        if (id.isEmpty()) {
            return null;
        }
        // A missing createdAt becomes the load time, and a missing updatedAt falls back to
        // createdAt, so updatedAt is never earlier on a fresh load.
        long createdAt = json.optLong("createdAt", System.currentTimeMillis());
        LocalChatSession session = new LocalChatSession(
                id,
                json.optString("title", "New chat"),
                createdAt,
                json.optLong("updatedAt", createdAt)
        );
        JSONArray messages = json.optJSONArray("messages");
        if (messages != null) {
            // Only the most recent 100 messages are kept.
            int first = Math.max(0, messages.length() - 100);
            for (int i = first; i < messages.length(); i++) {
                // The 100-entry window is chosen before filtering, so entries that are not objects
                // or that LocalChatMessage.fromJson rejects leave fewer than 100.
                LocalChatMessage message = LocalChatMessage.fromJson(messages.optJSONObject(i));
                if (message != null) {
                    session.messages.add(message);
                }
            }
        }
        return session;
    }

    JSONObject toJson() {
        JSONObject object = new JSONObject();
        JSONArray array = new JSONArray();
        // Same cap on write, e.g. 130 messages saves indices 30..129. Older ones stay in memory
        // until the next load.
        int first = Math.max(0, messages.size() - 100);
        for (int i = first; i < messages.size(); i++) {
            array.put(messages.get(i).toJson());
        }
        try {
            object.put("id", id);
            object.put("title", title);
            object.put("createdAt", createdAt);
            object.put("updatedAt", updatedAt);
            object.put("messages", array);
            return object;
        } catch (JSONException exception) {
            // Rethrown unchecked so callers need no JSONException handling.
            throw new IllegalStateException("Unable to serialize local chat session", exception);
        }
    }

    LocalChatMessage lastMessage() {
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    /**
     * Removes only the first message with a matching id. A null messageId never matches and
     * returns false.
     */
    boolean removeMessage(String messageId) {
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).id.equals(messageId)) {
                messages.remove(i);
                return true;
            }
        }
        return false;
    }
}
