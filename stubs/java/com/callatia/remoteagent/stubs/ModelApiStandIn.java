/*
 * Stand-in for an OpenAI-compatible model API, which cannot be had here: POST /v1/chat/completions
 * on loopback over OkHttp's MockWebServer. The reply is computed from the request's last user
 * message and streamed as server-sent `data:` chunks ending in `data: [DONE]`, or sent as one JSON
 * completion when the request asks for no stream. It is no model.
 */
package com.callatia.remoteagent.stubs;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ModelApiStandIn implements AutoCloseable {
    /** Streamed chunks are paced so a reply takes a moment, long enough to be stopped. */
    public static final long CHUNK_DELAY_MS = 120;

    private final MockWebServer server = new MockWebServer();

    /** Port 0 takes any free port. */
    public ModelApiStandIn(int port) throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (!"POST".equals(request.getMethod()) || !"/v1/chat/completions".equals(request.getPath())) {
                    return new MockResponse().setResponseCode(404)
                            .setBody("{\"error\":{\"message\":\"Unknown endpoint " + request.getPath() + "\"}}");
                }
                try {
                    return complete(new JSONObject(request.getBody().readUtf8()));
                } catch (JSONException e) {
                    return new MockResponse().setResponseCode(400)
                            .setBody("{\"error\":{\"message\":\"Request body is not JSON\"}}");
                }
            }
        });
        server.start(port);
    }

    /** The API base URL to save in the mobile chat's settings. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getPort() + "/v1";
    }

    /** The reply the stand-in gives to a prompt. */
    public static String reply(String prompt) {
        return "You said: " + prompt;
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }

    private static MockResponse complete(JSONObject request) throws JSONException {
        String model = request.optString("model", "stand-in");
        String reply = reply(lastUserMessage(request.optJSONArray("messages")));
        if (!request.optBoolean("stream", false)) {
            JSONObject message = new JSONObject().put("role", "assistant").put("content", reply);
            JSONObject body = new JSONObject().put("model", model)
                    .put("choices", new JSONArray().put(new JSONObject().put("index", 0).put("message", message)));
            return new MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString());
        }
        StringBuilder events = new StringBuilder();
        // One chunk a word, spaces kept, so the streamed text joins back to the reply.
        for (String piece : reply.split("(?<= )")) {
            JSONObject delta = new JSONObject().put("content", piece);
            JSONObject chunk = new JSONObject().put("model", model)
                    .put("choices", new JSONArray().put(new JSONObject().put("index", 0).put("delta", delta)));
            events.append("data: ").append(chunk).append("\n\n");
        }
        events.append("data: [DONE]\n\n");
        int chunkBytes = Math.max(1, events.length() / Math.max(1, reply.split(" ").length));
        return new MockResponse()
                .setHeader("Content-Type", "text/event-stream")
                .setChunkedBody(events.toString(), chunkBytes)
                .throttleBody(chunkBytes, CHUNK_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    private static String lastUserMessage(JSONArray messages) {
        for (int i = messages == null ? -1 : messages.length() - 1; i >= 0; i--) {
            JSONObject message = messages.optJSONObject(i);
            if (message != null && "user".equals(message.optString("role"))) {
                return message.optString("content");
            }
        }
        return "";
    }
}
