/*
 * Stand-in for the CallaTia WebSocket broker and the desktop agents behind it, which cannot be had
 * here. It speaks the messages MainActivity sends and reads, on loopback, over OkHttp's
 * MockWebServer; users, profiles, workspaces and desktop model configurations come from
 * stubs/broker-data.json. It is not the real broker.
 */
package com.callatia.remoteagent.stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BrokerStandIn implements AutoCloseable {
    /** How long the stand-in desktop takes to start and to finish a command. */
    public static final long RUN_DELAY_MS = 300;
    public static final long REPLY_DELAY_MS = 1200;
    /** How long the desktop takes to make a workspace that is not current ready. */
    public static final long PREPARE_DELAY_MS = 1500;

    private final MockWebServer server = new MockWebServer();
    private final ScheduledExecutorService desktop = Executors.newSingleThreadScheduledExecutor();
    private final JSONObject data;
    private final Map<String, ScheduledFuture<?>> runningCommands = new HashMap<>();
    /** The desktop session each command that was taken runs in. */
    private final Map<String, JSONObject> commandSessions = new HashMap<>();
    private final Set<WebSocket> signedIn = ConcurrentHashMap.newKeySet();
    private long sequence;
    private final AtomicLong closeReplyDelayMs = new AtomicLong();

    /** Port 0 takes any free port. */
    public BrokerStandIn(Path dataFile, int port) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8));
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return "/ws".equals(request.getPath())
                        ? new MockResponse().withWebSocketUpgrade(new Connection())
                        : new MockResponse().setResponseCode(404);
            }
        });
        server.start(port);
    }

    /** The address to type into the login form. */
    public String url() {
        return "ws://127.0.0.1:" + server.getPort() + "/ws";
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
        desktop.shutdownNow();
    }

    /** Reports a broker-side error, such as a desktop that failed, to every signed-in phone. */
    public void reportError(String message) throws JSONException {
        for (WebSocket socket : signedIn) {
            socket.send(new JSONObject().put("type", "error").put("message", message).toString());
        }
    }

    /** Answers the next close of a phone only after the delay, as a broker over a slow network does. */
    public void delayNextCloseReply(long millis) {
        closeReplyDelayMs.set(millis);
    }

    /** The desktop model configuration of a workspace as the stand-in desktop holds it now. */
    public synchronized JSONObject modelConfig(String workspaceId) {
        JSONObject workspace = workspace(workspaceId);
        return workspace == null ? null : workspace.optJSONObject("modelConfig");
    }

    /** One phone's socket. */
    private final class Connection extends WebSocketListener {
        private String username;

        @Override
        public void onMessage(WebSocket socket, String text) {
            try {
                JSONObject message = new JSONObject(text);
                String type = message.optString("type");
                if ("auth".equals(type)) {
                    authenticate(socket, message);
                } else if (username == null) {
                    socket.send(error(message, "Not authenticated"));
                } else {
                    handle(socket, type, message);
                }
            } catch (JSONException e) {
                socket.send("{\"type\":\"error\",\"message\":\"Invalid message\"}");
            }
        }

        @Override
        public void onClosing(WebSocket socket, int code, String reason) {
            desktop.schedule(() -> socket.close(code, null), closeReplyDelayMs.getAndSet(0), TimeUnit.MILLISECONDS);
        }

        @Override
        public void onFailure(WebSocket socket, Throwable error, Response response) {
            // The phone went away; nothing to clean up.
        }

        private void authenticate(WebSocket socket, JSONObject message) throws JSONException {
            JSONObject user = user(message.optString("username"));
            if (!"mobile".equals(message.optString("role")) || user == null
                    || !user.optString("password").equals(message.optString("password"))) {
                socket.send(error(message, "Invalid username or password"));
                return;
            }
            username = user.getString("username");
            signedIn.add(socket);
            socket.send(new JSONObject().put("type", "auth.ok").put("username", username).toString());
        }

        private void handle(WebSocket socket, String type, JSONObject message) throws JSONException {
            switch (type) {
                case "profile.get":
                    JSONObject profile = new JSONObject(user(username).getJSONObject("profile").toString());
                    socket.send(new JSONObject().put("type", "profile.state")
                            .put("profile", profile.put("username", username)).toString());
                    return;
                case "mobile.list_workspaces":
                    socket.send(workspaceList());
                    return;
                case "mobile.command":
                    runCommand(socket, message);
                    return;
                case "mobile.command_cancel":
                    cancelCommand(socket, message);
                    return;
                case "desktop.model_config.get":
                    sendModelConfig(socket, message, false);
                    return;
                case "desktop.model_config.update":
                    updateModelConfig(socket, message);
                    return;
                default:
                    socket.send(error(message, "Unsupported message type: " + type));
            }
        }
    }

    private synchronized String workspaceList() throws JSONException {
        JSONArray workspaces = new JSONArray();
        JSONArray source = data.getJSONArray("workspaces");
        for (int i = 0; i < source.length(); i++) {
            JSONObject workspace = new JSONObject(source.getJSONObject(i).toString());
            workspace.remove("modelConfig");
            workspaces.put(workspace);
        }
        return new JSONObject().put("type", "workspace.list").put("workspaces", workspaces).toString();
    }

    /**
     * The desktop takes the command. A workspace that is not current is first prepared for
     * PREPARE_DELAY_MS, then made current with a new desktop session holding the command;
     * otherwise the command lands in the phone's session. The reply follows after REPLY_DELAY_MS
     * unless the command is cancelled first.
     */
    private synchronized void runCommand(WebSocket socket, JSONObject message) throws JSONException {
        String requestId = message.optString("requestId");
        JSONObject workspace = workspace(message.optString("workspaceId"));
        if (workspace == null) {
            socket.send(status(requestId, "rejected", "Workspace is offline"));
            return;
        }
        socket.send(status(requestId, "accepted", ""));
        if (workspace.optBoolean("current")) {
            takeCommand(socket, message, workspace, false);
            return;
        }
        runningCommands.put(requestId, desktop.schedule(() -> {
            synchronized (this) {
                try {
                    JSONArray workspaces = data.getJSONArray("workspaces");
                    for (int i = 0; i < workspaces.length(); i++) {
                        workspaces.getJSONObject(i).put("current", false);
                    }
                    workspace.put("current", true);
                    takeCommand(socket, message, workspace, true);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }, PREPARE_DELAY_MS, TimeUnit.MILLISECONDS));
    }

    /** Adds the command to the phone's session, or to a new desktop session. */
    private synchronized void takeCommand(WebSocket socket, JSONObject message, JSONObject workspace, boolean newDesktopSession) throws JSONException {
        String requestId = message.optString("requestId");
        String text = message.optString("text");
        long now = System.currentTimeMillis();
        String sessionId = newDesktopSession ? "desktop-" + now + "-" + (++sequence) : message.optString("sessionId");
        JSONObject session = findSession(workspace, sessionId);
        if (session == null) {
            session = newSession(workspace, sessionId, now);
        }
        session.put("title", text.length() > 24 ? text.substring(0, 24) + "..." : text);
        session.put("status", "running");
        session.put("updatedAt", now);
        session.getJSONArray("messages").put(new JSONObject()
                .put("id", requestId + "-desktop-user").put("role", "user").put("content", text)
                .put("status", "completed").put("createdAt", now));
        workspace.put("activeSessionId", session.getString("id"));
        commandSessions.put(requestId, session);
        JSONObject target = session;
        String model = workspace.getJSONObject("modelConfig").optString("selectedModelId");
        desktop.schedule(() -> socket.send(status(requestId, "running", "")), RUN_DELAY_MS, TimeUnit.MILLISECONDS);
        runningCommands.put(requestId, desktop.schedule(
                () -> finishCommand(socket, requestId, target, reply(text, workspace.optString("deviceName")), model),
                REPLY_DELAY_MS, TimeUnit.MILLISECONDS));
    }

    private synchronized void finishCommand(WebSocket socket, String requestId, JSONObject session, String reply, String model) {
        if (runningCommands.remove(requestId) == null) {
            return;
        }
        commandSessions.remove(requestId);
        try {
            long now = System.currentTimeMillis();
            session.put("status", "completed").put("updatedAt", now);
            session.getJSONArray("messages").put(new JSONObject()
                    .put("id", requestId + "-desktop-reply").put("role", "assistant").put("content", reply)
                    .put("status", "completed").put("createdAt", now).put("model", model));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        socket.send(status(requestId, "completed", reply));
    }

    /** A command cancelled after the desktop took it leaves its session cancelled. */
    private synchronized void cancelCommand(WebSocket socket, JSONObject message) throws JSONException {
        String requestId = message.optString("requestId");
        ScheduledFuture<?> running = runningCommands.remove(requestId);
        if (running == null) {
            socket.send(error(message, "No running command " + requestId));
            return;
        }
        running.cancel(false);
        JSONObject session = commandSessions.remove(requestId);
        if (session != null) {
            session.put("status", "cancelled").put("updatedAt", System.currentTimeMillis());
        }
        socket.send(status(requestId, "cancelled", ""));
    }

    private synchronized void sendModelConfig(WebSocket socket, JSONObject message, boolean updated) throws JSONException {
        String workspaceId = message.optString("workspaceId");
        JSONObject config = modelConfig(workspaceId);
        if (config == null) {
            socket.send(new JSONObject().put("type", "desktop.model_config.error").put("requestId", message.optString("requestId"))
                    .put("workspaceId", workspaceId).put("code", "workspace_offline").toString());
            return;
        }
        socket.send(new JSONObject().put("type", "desktop.model_config.state").put("requestId", message.optString("requestId"))
                .put("workspaceId", workspaceId).put("updated", updated).put("config", new JSONObject(config.toString())).toString());
    }

    /** Applies a change made against the current revision; an older revision is refused. */
    private synchronized void updateModelConfig(WebSocket socket, JSONObject message) throws JSONException {
        String workspaceId = message.optString("workspaceId");
        JSONObject config = modelConfig(workspaceId);
        if (config != null && !config.optString("revision").equals(message.optString("revision"))) {
            socket.send(new JSONObject().put("type", "desktop.model_config.error").put("requestId", message.optString("requestId"))
                    .put("workspaceId", workspaceId).put("code", "revision_conflict")
                    .put("config", new JSONObject(config.toString())).toString());
            return;
        }
        if (config != null) {
            config.put("selectedProviderId", message.optString("providerId"));
            config.put("selectedModelId", message.optString("modelId"));
            config.put("reasoningEffort", message.optString("reasoningEffort"));
            config.put("revision", String.valueOf(Long.parseLong(config.optString("revision", "0")) + 1));
        }
        sendModelConfig(socket, message, true);
    }

    /** The desktop's answer, computed from the command. */
    private static String reply(String command, String deviceName) {
        int words = command.trim().isEmpty() ? 0 : command.trim().split("\\s+").length;
        return "Ran \"" + command + "\" on " + deviceName + ": " + words + (words == 1 ? " word" : " words") + ", "
                + command.length() + " characters.";
    }

    private JSONObject newSession(JSONObject workspace, String id, long now) throws JSONException {
        JSONObject session = new JSONObject().put("id", id).put("messages", new JSONArray()).put("updatedAt", now);
        workspace.getJSONArray("sessions").put(session);
        return session;
    }

    private static JSONObject findSession(JSONObject workspace, String sessionId) {
        JSONArray sessions = workspace.optJSONArray("sessions");
        for (int i = 0; sessions != null && i < sessions.length(); i++) {
            if (sessionId.equals(sessions.optJSONObject(i).optString("id"))) {
                return sessions.optJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject workspace(String workspaceId) {
        return find(data.optJSONArray("workspaces"), "id", workspaceId);
    }

    private JSONObject user(String username) {
        return find(data.optJSONArray("users"), "username", username);
    }

    private static JSONObject find(JSONArray items, String key, String value) {
        for (int i = 0; items != null && i < items.length(); i++) {
            if (items.optJSONObject(i).optString(key).equals(value)) {
                return items.optJSONObject(i);
            }
        }
        return null;
    }

    private static String status(String requestId, String status, String message) {
        try {
            return new JSONObject().put("type", "command.status").put("requestId", requestId)
                    .put("status", status).put("message", message).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String error(JSONObject request, String message) {
        try {
            return new JSONObject().put("type", "error").put("requestId", request.optString("requestId"))
                    .put("message", message).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
