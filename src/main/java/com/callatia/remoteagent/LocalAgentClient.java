/*
 * Sends chat requests to an HTTP model endpoint with OkHttp and passes the reply to a Listener as
 * text fragments, followed by at most one terminal onComplete or onError. stream checks the
 * config, then startAttempt builds the body through LocalAgentRequestPayload and enqueues the call
 * without blocking. If the endpoint rejects prompt_cache_key with a 400 or 422, the endpoint and
 * model pair is recorded as unsupported in promptCacheKeySupport and the same request is sent once
 * more without the key. One RequestHandle and one terminalDelivered flag are shared by the first
 * attempt and the retry, so a cancel reaches whichever call is active and the caller gets a single
 * terminal callback.
 */
package com.callatia.remoteagent;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSource;

import org.json.JSONException;
import org.json.JSONObject;

final class LocalAgentClient {
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /**
     * onDelta may fire many times before the single terminal callback; callbacks from enqueued
     * calls arrive on OkHttp dispatcher threads, while a config error is reported on the thread
     * that called stream.
     */
    interface Listener {
        void onDelta(String text);
        void onComplete();
        void onError(String message);
    }

    /**
     * Tracks whichever Call is current across the first attempt and a retry, so a cancel also
     * stops the retried call.
     */
    static final class RequestHandle {
        private final AtomicBoolean cancelled = new AtomicBoolean(false);
        private final AtomicReference<Call> activeCall = new AtomicReference<>();

        void replace(Call call) {
            activeCall.set(call);
            // Checked after the set: if cancel ran before this call was stored, it is cancelled
            // here; if cancel runs after the set, cancel finds it.
            if (cancelled.get()) call.cancel();
        }

        void cancel() {
            cancelled.set(true);
            Call call = activeCall.get();
            if (call != null) call.cancel();
        }

        boolean isCancelled() {
            return cancelled.get();
        }
    }

    /**
     * A read timeout of zero means no read timeout, so a long stream with pauses between events is
     * not cut off; cancelling the handle is the way to stop it.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build();
    /**
     * Maps baseUrl plus model to whether prompt_cache_key was accepted; a missing entry means
     * untested and is treated as supported.
     */
    private final Map<String, Boolean> promptCacheKeySupport = new ConcurrentHashMap<>();

    RequestHandle stream(
        LocalAgentConfig config,
        String conversationId,
        List<LocalChatMessage> messages,
        Listener listener
    ) {
        // Invalid settings are reported synchronously and no handle is returned, so callers must
        // handle null.
        String validation = config.validationError();
        if (!validation.isEmpty()) {
            listener.onError(validation);
            return null;
        }

        RequestHandle handle = new RequestHandle();
        startAttempt(
            config,
            conversationId,
            messages,
            listener,
            handle,
            new AtomicBoolean(false),
            shouldUsePromptCacheKey(config)
        );
        return handle;
    }

    /**
     * Cancels in-flight calls at once, then evicts pooled connections and shuts down the
     * dispatcher executor on a separate thread instead of the caller's thread.
     */
    void close() {
        client.dispatcher().cancelAll();
        new Thread(() -> {
            client.connectionPool().evictAll();
            client.dispatcher().executorService().shutdown();
        }, "callatia-local-agent-close").start();
    }

    private void startAttempt(
        LocalAgentConfig config,
        String conversationId,
        List<LocalChatMessage> messages,
        Listener listener,
        RequestHandle handle,
        AtomicBoolean terminalDelivered,
        boolean includePromptCacheKey
    ) {
        // A retry scheduled after a terminal callback was already sent does nothing.
        if (terminalDelivered.get()) return;
        try {
            Request request = buildRequest(config, conversationId, messages, includePromptCacheKey);
            Call call = client.newCall(request);
            // The call is stored before it is enqueued so a cancel that arrives during start-up
            // still reaches it.
            handle.replace(call);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException error) {
                    if (terminalDelivered.compareAndSet(false, true)) {
                        // A failure caused by cancelling the handle is reported as "Request
                        // cancelled" rather than as the raw IO message.
                        listener.onError(handle.isCancelled() ? "Request cancelled" : safeError(error));
                    }
                }

                @Override
                public void onResponse(Call call, Response response) {
                    // try-with-resources closes the response on every path, including the retry
                    // path where the error body was already read.
                    try (Response closeable = response) {
                        if (!closeable.isSuccessful()) {
                            String errorBody = responsePayload(closeable.body());
                            // Only an attempt that sent the key can retry; the retry passes false,
                            // so at most two attempts are made.
                            if (includePromptCacheKey
                                    && isUnsupportedPromptCacheParameter(closeable.code(), errorBody)) {
                                // The endpoint rejected prompt_cache_key: remember that and retry without it.
                                promptCacheKeySupport.put(cacheSupportKey(config), false);
                                startAttempt(
                                    config,
                                    conversationId,
                                    messages,
                                    listener,
                                    handle,
                                    terminalDelivered,
                                    false
                                );
                                return;
                            }
                            throw httpError(closeable.code(), errorBody);
                        }
                        if (includePromptCacheKey) {
                            promptCacheKeySupport.put(cacheSupportKey(config), true);
                        }
                        consumeSuccessfulResponse(closeable, listener);
                        // onComplete follows only a fully read body; any exception thrown while
                        // reading goes to the catch below and becomes onError instead.
                        if (terminalDelivered.compareAndSet(false, true)) listener.onComplete();
                    } catch (Exception error) {
                        if (terminalDelivered.compareAndSet(false, true)) {
                            listener.onError(safeError(error));
                        }
                    }
                }
            });
        } catch (Exception error) {
            // Request-building failures, such as an unparsable base URL or JSON errors, land here;
            // on a retry this runs on the callback thread.
            if (terminalDelivered.compareAndSet(false, true)) {
                listener.onError(safeError(error));
            }
        }
    }

    private Request buildRequest(
        LocalAgentConfig config,
        String conversationId,
        List<LocalChatMessage> messages,
        boolean includePromptCacheKey
    ) throws JSONException {
        HttpUrl url = completionUrl(config.baseUrl);
        JSONObject root = LocalAgentRequestPayload.build(
            config,
            conversationId,
            messages,
            includePromptCacheKey
        );

        Request.Builder builder = new Request.Builder()
            .url(url)
            .header("Accept", "text/event-stream, application/json")
            .post(RequestBody.create(root.toString(), JSON));
        if (config.hasApiKey()) builder.header("Authorization", "Bearer " + config.apiKey);
        return builder.build();
    }

    static HttpUrl completionUrl(String baseUrl) {
        HttpUrl parsed = HttpUrl.get(baseUrl);
        if (parsed.encodedPath().endsWith("/chat/completions")) {
            return parsed.newBuilder().query(null).fragment(null).build();
        }
        return parsed.newBuilder().query(null).fragment(null)
            .addPathSegments("chat/completions").build();
    }

    /**
     * Case-insensitive match on either spelling, and only for 400 or 422; a 400 body mentioning
     * "prompt_cache_key" returns true, while a 500 with the same body returns false.
     */
    static boolean isUnsupportedPromptCacheParameter(int code, String errorBody) {
        if (code != 400 && code != 422) return false;
        String normalized = errorBody == null
            ? ""
            : errorBody.toLowerCase(Locale.ROOT);
        return normalized.contains("prompt_cache_key")
            || normalized.contains("prompt cache key");
    }

    private boolean shouldUsePromptCacheKey(LocalAgentConfig config) {
        return !Boolean.FALSE.equals(promptCacheKeySupport.get(cacheSupportKey(config)));
    }

    private static String cacheSupportKey(LocalAgentConfig config) {
        return config.baseUrl + "\n" + config.model;
    }

    /**
     * A body whose content type is not text/event-stream is read whole and parsed as one
     * completion; an event stream is read line by line, keeping only "data:" lines.
     */
    private void consumeSuccessfulResponse(Response response, Listener listener) throws IOException {
        ResponseBody body = response.body();
        if (body == null) throw new IOException("Model response body is empty");

        String contentType = response.header("Content-Type", "")
            .toLowerCase(Locale.ROOT);
        if (!contentType.contains("text/event-stream")) {
            String text = OpenAiStreamParser.completionText(body.string());
            if (!text.isEmpty()) listener.onDelta(text);
            return;
        }

        BufferedSource source = body.source();
        while (!source.exhausted()) {
            String line = source.readUtf8Line();
            if (line == null || !line.startsWith("data:")) continue;
            String data = line.substring("data:".length()).trim();
            // "[DONE]" is skipped rather than ending the loop, so reading continues until the
            // source is exhausted.
            if (data.isEmpty() || "[DONE]".equals(data)) continue;
            String error = OpenAiStreamParser.errorMessage(data);
            // An error object inside the stream aborts it with an IOException, which the response
            // callback turns into onError.
            if (!error.isEmpty()) throw new IOException(error);
            String delta = OpenAiStreamParser.deltaText(data);
            if (!delta.isEmpty()) listener.onDelta(delta);
        }
    }

    private static String responsePayload(ResponseBody body) throws IOException {
        return body == null ? "" : body.string();
    }

    /**
     * A parsable error message is preferred over the raw body; a 401 whose body yields "bad key"
     * gives "HTTP 401: bad key", and an empty body gives "HTTP 401".
     */
    private static IOException httpError(int code, String body) {
        String parsed = OpenAiStreamParser.errorMessage(body);
        if (parsed.isEmpty()) parsed = truncate(body, 600);
        return new IOException("HTTP " + code + (parsed.isEmpty() ? "" : ": " + parsed));
    }

    /**
     * A null, empty or blank message becomes a generic fallback, so onError never receives empty
     * text.
     */
    private static String safeError(Throwable error) {
        String message = error == null ? "" : error.getMessage();
        if (message == null || message.trim().isEmpty()) {
            return "Model request failed";
        }
        return truncate(message.trim(), 600);
    }

    /**
     * Output can run three characters over the limit: a 700-character value at limit 600 becomes
     * 600 characters plus "...".
     */
    private static String truncate(String value, int limit) {
        if (value == null) return "";
        return value.length() > limit ? value.substring(0, limit) + "..." : value;
    }
}
