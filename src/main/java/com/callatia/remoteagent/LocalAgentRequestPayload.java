/*
 * Builds the JSON body for a streaming chat request: model, stream flag, reasoning effort, an
 * optional prompt cache key, then a fixed system prompt followed by the filtered history in its
 * original order. promptCacheKey gives each conversation a stable key, so repeated requests in one
 * conversation send the same value.
 */
package com.callatia.remoteagent;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class LocalAgentRequestPayload {
    private static final String PROMPT_CACHE_NAMESPACE = "callatia-mobile-chat-v1";
    private static final String SYSTEM_PROMPT =
        "You are CallaTia Mobile, a helpful independent AI assistant.";

    private LocalAgentRequestPayload() {}

    static JSONObject build(
        LocalAgentConfig config,
        String conversationId,
        List<LocalChatMessage> history,
        boolean includePromptCacheKey
    ) throws JSONException {
        JSONObject root = new JSONObject();
        root.put("model", config.model);
        root.put("stream", true);
        root.put("reasoning_effort", config.reasoningEffort);
        if (includePromptCacheKey) {
            root.put("prompt_cache_key", promptCacheKey(conversationId));
        }

        JSONArray messages = new JSONArray();
        messages.put(new JSONObject()
            .put("role", "system")
            .put("content", SYSTEM_PROMPT));
        // Only user and assistant turns are sent, assistant turns only with status "completed",
        // and turns with blank content are dropped; kept content is sent untrimmed.
        for (LocalChatMessage message : history) {
            if (!LocalChatMessage.ROLE_USER.equals(message.role)
                    && !LocalChatMessage.ROLE_ASSISTANT.equals(message.role)) continue;
            if (LocalChatMessage.ROLE_ASSISTANT.equals(message.role)
                    && !"completed".equals(message.status)) continue;
            if (message.content.trim().isEmpty()) continue;
            messages.put(new JSONObject()
                .put("role", message.role)
                .put("content", message.content));
        }
        root.put("messages", messages);
        return root;
    }

    /**
     * A null or blank id hashes as "default"; the trimmed id is hashed with SHA-256, so the key is
     * the namespace, a dash and 32 hex characters.
     */
    static String promptCacheKey(String conversationId) {
        String identity = conversationId == null || conversationId.trim().isEmpty()
            ? "default" : conversationId.trim();
        byte[] digest;
        try {
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            digest = sha256.digest(identity.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException("SHA-256 is unavailable", error);
        }
        // First 16 bytes of the digest as lowercase hex.
        StringBuilder suffix = new StringBuilder(32);
        for (int index = 0; index < 16; index++) {
            // Masking stops sign extension: the byte -1 formats as "ff" instead of "ffffffff", so
            // each byte gives exactly two characters.
            suffix.append(String.format(Locale.ROOT, "%02x", digest[index] & 0xff));
        }
        return PROMPT_CACHE_NAMESPACE + "-" + suffix;
    }
}
