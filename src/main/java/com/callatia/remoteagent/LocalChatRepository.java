/*
 * Stores the agent configuration and the chat sessions as JSON objects under two keys of a
 * SecureLocalStore. Sessions are written newest-first inside a container holding a version and an
 * items array, limited to 30 sessions and a character budget. Loading skips entries that do not
 * parse, sorts again and applies the same 30-session limit. JSON errors while saving surface as
 * IllegalStateException.
 */
package com.callatia.remoteagent;

import android.content.Context;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class LocalChatRepository {
    /**
     * At most this many of the most recently updated sessions are kept, both on save and on load.
     */
    private static final int SESSION_LIMIT = 30;
    /**
     * Upper bound on the summed length of the sessions' JSON text, counted in characters.
     */
    private static final int ENCRYPTED_JSON_CHARACTER_BUDGET = 2_000_000;
    private static final String CONFIG_KEY = "local_agent_config";
    private static final String SESSIONS_KEY = "local_chat_sessions";

    private final SecureLocalStore store;

    LocalChatRepository(Context context) {
        this.store = new SecureLocalStore(context);
    }

    LocalAgentConfig loadConfig() {
        return LocalAgentConfig.fromJson(store.readObject(CONFIG_KEY));
    }

    void saveConfig(LocalAgentConfig config) {
        store.writeObject(CONFIG_KEY, config.toJson());
    }

    List<LocalChatSession> loadSessions() {
        JSONObject container = store.readObject(SESSIONS_KEY);
        JSONArray array = container == null ? null : container.optJSONArray("items");
        List<LocalChatSession> sessions = new ArrayList<>();
        // A missing container or items array gives an empty list.
        if (array == null) {
            return sessions;
        }
        for (int index = 0; index < array.length(); index++) {
            LocalChatSession session = LocalChatSession.fromJson(array.optJSONObject(index));
            if (session != null) {
                sessions.add(session);
            }
        }
        sessions.sort(Comparator.comparingLong((LocalChatSession session) -> session.updatedAt).reversed());
        if (sessions.size() <= SESSION_LIMIT) {
            return sessions;
        }
        return new ArrayList<>(sessions.subList(0, SESSION_LIMIT));
    }

    void saveSessions(List<LocalChatSession> source) {
        List<LocalChatSession> sorted = new ArrayList<>(source);
        sorted.sort(Comparator.comparingLong((LocalChatSession session) -> session.updatedAt).reversed());
        JSONArray array = new JSONArray();
        int budget = 0;
        int limit = Math.min(SESSION_LIMIT, sorted.size());
        for (int index = 0; index < limit; index++) {
            JSONObject session = sorted.get(index).toJson();
            int sessionBudget = session.toString().length();
            // The first session is always written even if it alone exceeds the budget; after that,
            // writing stops at the first session that would overflow and drops all older ones. For
            // example, sizes of 1,500,000 and 600,000 keep only the first.
            if (array.length() > 0 && budget + sessionBudget > ENCRYPTED_JSON_CHARACTER_BUDGET) {
                break;
            }
            array.put(session);
            budget += sessionBudget;
        }
        JSONObject container = new JSONObject();
        try {
            container.put("version", 1);
            container.put("items", array);
        } catch (JSONException error) {
            throw new IllegalStateException("Unable to serialize local chat sessions", error);
        }
        store.writeObject(SESSIONS_KEY, container);
    }
}
