/*
 * Holds the endpoint URL, API key, model and reasoning effort, normalized on construction so no
 * field is ever null. toJson and fromJson let the settings be stored and restored, and
 * validationError decides whether a request may be sent. Each change builds a new instance instead
 * of changing the existing one.
 */
package com.callatia.remoteagent;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/** OpenAI-compatible model API settings. */
final class LocalAgentConfig {
    static final String DEFAULT_BASE_URL = "https://api.openai.com/v1";
    static final String DEFAULT_MODEL = "gpt-4.1-mini";
    static final String DEFAULT_REASONING_EFFORT = "medium";

    final String baseUrl;
    final String apiKey;
    final String model;
    final String reasoningEffort;

    /**
     * Null or blank URL and model fall back to the defaults, and the key is trimmed to "" when
     * absent.
     */
    LocalAgentConfig(String baseUrl, String apiKey, String model, String reasoningEffort) {
        this.baseUrl = normalizedBaseUrl(baseUrl);
        this.apiKey = apiKey == null ? "" : apiKey.trim();
        this.model = normalizedText(model, DEFAULT_MODEL);
        this.reasoningEffort = normalizedReasoningEffort(reasoningEffort);
    }

    static LocalAgentConfig defaults() {
        return new LocalAgentConfig(
            DEFAULT_BASE_URL,
            "",
            DEFAULT_MODEL,
            DEFAULT_REASONING_EFFORT
        );
    }

    /**
     * Missing keys fall back to defaults; the "version" field written by toJson is not read here.
     */
    static LocalAgentConfig fromJson(JSONObject root) {
        if (root == null) return defaults();
        return new LocalAgentConfig(
            root.optString("baseUrl", DEFAULT_BASE_URL),
            root.optString("apiKey", ""),
            root.optString("model", DEFAULT_MODEL),
            root.optString("reasoningEffort", DEFAULT_REASONING_EFFORT)
        );
    }

    JSONObject toJson() {
        JSONObject root = new JSONObject();
        try {
            root.put("version", 1);
            root.put("baseUrl", baseUrl);
            root.put("apiKey", apiKey);
            root.put("model", model);
            root.put("reasoningEffort", reasoningEffort);
            return root;
        } catch (JSONException error) {
            throw new IllegalStateException("Unable to serialize local model configuration", error);
        }
    }

    LocalAgentConfig withValues(
        String baseUrl,
        String apiKey,
        String model,
        String reasoningEffort
    ) {
        return new LocalAgentConfig(baseUrl, apiKey, model, reasoningEffort);
    }

    LocalAgentConfig withoutApiKey() {
        return new LocalAgentConfig(baseUrl, "", model, reasoningEffort);
    }

    boolean hasApiKey() {
        return !apiKey.isEmpty();
    }

    /**
     * The default endpoint needs a key, but a custom endpoint counts as configured without one,
     * such as a local server.
     */
    boolean isConfigured() {
        return validationError().isEmpty()
            && (hasApiKey() || !DEFAULT_BASE_URL.equals(baseUrl));
    }

    /**
     * Checks run in order and the first failure is returned; "" means the settings are valid.
     */
    String validationError() {
        if (baseUrl.isEmpty()) return "Model API base URL is required";
        if (model.isEmpty()) return "Model ID is required";
        if (!baseUrl.startsWith("https://") && !baseUrl.startsWith("http://")) {
            return "Model API URL must use HTTPS or HTTP";
        }
        if (hasApiKey() && !baseUrl.startsWith("https://")) {
            return "API keys can only be used with HTTPS endpoints";
        }
        return "";
    }

    private static String normalizedBaseUrl(String raw) {
        String value = normalizedText(raw, DEFAULT_BASE_URL);
        while (value.endsWith("/") && value.length() > "https://".length()) {
            value = value.substring(0, value.length() - 1);
        }
        return value;
    }

    private static String normalizedText(String raw, String fallback) {
        String value = raw == null ? "" : raw.trim();
        return value.isEmpty() ? fallback : value;
    }

    /**
     * Input is trimmed and lowercased, so " High " becomes "high"; any unknown value becomes
     * "medium".
     */
    static String normalizedReasoningEffort(String raw) {
        String value = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        switch (value) {
            case "minimal":
            case "low":
            case "medium":
            case "high":
            case "xhigh":
            case "max":
                return value;
            default:
                return DEFAULT_REASONING_EFFORT;
        }
    }
}
