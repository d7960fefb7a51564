/*
 * Pulls assistant text or an error message out of one JSON body, covering both the choices shape
 * and the top-level output_text shape. Each method parses the string, tries the first choice, then
 * falls back to top-level fields; null, blank or unparsable input yields "".
 */
package com.callatia.remoteagent;

import org.json.JSONArray;
import org.json.JSONObject;

/** Stateless parser for OpenAI-compatible non-streaming and streaming responses. */
final class OpenAiStreamParser {
    private OpenAiStreamParser() {}

    static String deltaText(String json) {
        JSONObject payload = parse(json);
        if (payload == null) return "";

        JSONArray choices = payload.optJSONArray("choices");
        if (choices != null && choices.length() > 0) {
            JSONObject choice = choices.optJSONObject(0);
            // Only the first choice is read; a delta with empty content falls through to the
            // event-type and output_text checks.
            JSONObject delta = choice == null ? null : choice.optJSONObject("delta");
            String deltaText = contentText(delta);
            if (!deltaText.isEmpty()) return deltaText;
        }

        // Event-style payload: its text sits in the top-level delta field.
        if ("response.output_text.delta".equals(payload.optString("type"))) {
            return payload.optString("delta", "");
        }
        return payload.optString("output_text", "");
    }

    static String completionText(String json) {
        JSONObject payload = parse(json);
        if (payload == null) return "";

        JSONArray choices = payload.optJSONArray("choices");
        if (choices != null && choices.length() > 0) {
            JSONObject choice = choices.optJSONObject(0);
            JSONObject message = choice == null ? null : choice.optJSONObject("message");
            String content = contentText(message);
            if (!content.isEmpty()) return content;
        }
        return payload.optString("output_text", "");
    }

    static String errorMessage(String json) {
        JSONObject payload = parse(json);
        if (payload == null) return "";
        JSONObject error = payload.optJSONObject("error");
        // Trimmed, so a whitespace-only message comes back as "".
        return error == null ? "" : error.optString("message", "").trim();
    }

    /**
     * content may be a string, returned as is, or an array of parts whose text fields are joined
     * with no separator; non-object parts and parts without text are skipped, and any other type
     * yields "".
     */
    private static String contentText(JSONObject source) {
        if (source == null) return "";
        Object content = source.opt("content");
        if (content instanceof String) return (String) content;
        if (!(content instanceof JSONArray)) return "";

        StringBuilder text = new StringBuilder();
        JSONArray parts = (JSONArray) content;
        for (int index = 0; index < parts.length(); index++) {
            JSONObject part = parts.optJSONObject(index);
            if (part == null) continue;
            String value = part.optString("text", "");
            if (!value.isEmpty()) text.append(value);
        }
        return text.toString();
    }

    private static JSONObject parse(String json) {
        try {
            // Any parse exception becomes null, including input that is a JSON array rather than
            // an object.
            return json == null || json.trim().isEmpty() ? null : new JSONObject(json);
        } catch (Exception ignored) {
            return null;
        }
    }
}
