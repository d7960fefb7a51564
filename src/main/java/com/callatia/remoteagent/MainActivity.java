/*
 * Drives a mobile client for a remote desktop agent. A login screen collects the broker URL and
 * credentials; connect opens an OkHttp WebSocket and sends an auth message. When the broker
 * answers auth.ok, the activity swaps to a workspace screen and requests profile and workspace
 * state. Incoming text is parsed on the socket thread, and the workspace, profile, command-status
 * and error handlers post their state changes to the main-looper handler before redrawing.
 * Commands and cancellations go out as JSON on the same socket. A transition object follows a
 * command sent to a non-current workspace, polling the list until the desktop session holding it
 * appears, while login, appearance and local deletion keys persist in one private preferences
 * file.
 */
package com.callatia.remoteagent;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Used only when no broker URL has been saved. A blank entry in the login form is not replaced
     * by it; connect rejects the blank entry as missing_broker.
     */
    private static final String DEFAULT_BROKER_URL = "wss://remote-broker.example/ws";
    /**
     * Fallback for a missing stored username and, through normalizeUsername, for any blank or
     * whitespace-only name typed at login.
     */
    private static final String DEFAULT_USERNAME = "callatia";
    private static final String PREFS_NAME = "callatia_remote_agent";
    private static final String PREF_BROKER_URL = "broker_url";
    private static final String PREF_USERNAME = "username";
    private static final String PREF_PASSWORD = "password";
    private static final String PREF_REMEMBER_PASSWORD = "remember_password";
    private static final String PREF_THEME = "theme";
    private static final String PREF_LOCALE = "locale";
    /**
     * Key of a string set recording messages the user deleted locally. It is restored at start and
     * rewritten after each deletion so later desktop snapshots leave those messages out.
     */
    private static final String PREF_DELETED_REMOTE_MESSAGES = "deleted_remote_messages";
    /** Length after which the desktop stores a truncated copy of a message, ending in "...". */
    private static final int REMOTE_WORKSPACE_MESSAGE_CONTENT_LIMIT = 8000;
    /**
     * Cap on the in-memory event log. appendLog drops the oldest lines once the list grows past
     * it, so at most 40 lines are kept.
     */
    private static final int MAX_EVENT_LINES = 40;
    /**
     * Interval for re-querying the workspace list while the desktop prepares
     * the workspace for a command it has accepted.
     */
    private static final long WORKSPACE_TRANSITION_REFRESH_DELAY_MS = 450;

    /**
     * Main-looper handler through which socket callbacks reach UI state. It also runs the delayed
     * transition refresh, so removeCallbacks on it cancels polling.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One client shared by every connection attempt. Its dispatcher executor is shut down in
     * onDestroy.
     */
    private final OkHttpClient client = new OkHttpClient();
    /**
     * Workspace JSON objects in the order of the latest broker list. updateWorkspaces clears and
     * refills this same instance, which was handed to remoteSessionLookup at construction.
     */
    private final List<JSONObject> workspaces = new ArrayList<JSONObject>();
    /**
     * Sessions of all workspaces in one flat list, each tagged with its workspaceId. The list is
     * mutated in place and never reassigned, because remoteSessionLookup received this instance.
     */
    private final List<SessionItem> sessions = new ArrayList<SessionItem>();
    private final List<String> eventLines = new ArrayList<String>();
    /**
     * Workspaces whose session lists are shown open. selectWorkspace toggles membership, and
     * creating a session adds its workspace.
     */
    private final Set<String> expandedWorkspaceIds = new HashSet<String>();
    private final MobileRemoteMessageDeletions remoteMessageDeletions = new MobileRemoteMessageDeletions();
    /**
     * Built from the two lists above. Lookups of the selected workspace, of sessions by id and of
     * workspace indexes by id go through it.
     */
    private final MobileRemoteSessions remoteSessionLookup =
            new MobileRemoteSessions(workspaces, sessions);
    /**
     * Links a command's requestId to the session that owns it. It is started on send, looked up
     * for stop and status updates, rebound when a transition finds the desktop session, and
     * finished on terminal statuses.
     */
    private final MobileRemoteCommandTracker remoteCommands = new MobileRemoteCommandTracker();
    /**
     * Tracks at most one command sent to a workspace that was not current, from send until the
     * desktop snapshot shows it or it fails.
     */
    private final MobileWorkspaceCommandTransition workspaceTransition =
            new MobileWorkspaceCommandTransition();
    private MobileUpdateManager updateManager;

    private LoginScreen loginScreen;
    private WorkspaceScreen workspaceScreen;
    private WebSocket socket;
    /**
     * -1 means no workspace is selected. updateWorkspaces re-derives this index from the
     * previously selected workspace id, because positions can change between lists.
     */
    private int selectedWorkspaceIndex = -1;
    private String selectedSessionId;
    /**
     * Status key shown on both screens. setConnectionStatus writes it from whichever thread
     * reports, then posts the screen update.
     */
    private String connectionState = "disconnected";
    private String lastBrokerUrl = DEFAULT_BROKER_URL;
    private String lastUsername = DEFAULT_USERNAME;
    private String lastPassword = "";
    /**
     * Defaults to true so that a first successful login stores the password.
     */
    private boolean rememberPassword = true;
    /**
     * Set on the main thread after auth.ok. It decides whether socket ends and broker errors read
     * as disconnects or as failed logins.
     */
    private boolean authenticated;
    /**
     * Drives the sync indicator. A user-triggered workspace request sets it; a workspace list, a
     * broker error, a socket end or a missing socket clears it.
     */
    private boolean workspaceSyncing;
    private MobileTheme.Name themeName = MobileTheme.Name.CLASSIC;
    private MobileStrings.LocaleName localeName = MobileStrings.LocaleName.ZH_CN;
    private MobileTheme theme = MobileTheme.forName(themeName);
    private MobileStrings strings = new MobileStrings(localeName);
    private boolean settingsExpanded;
    private Bitmap userAvatarBitmap;
    private RemoteModelConfigCoordinator remoteModelConfig;

    /**
     * Polls the workspace list without the progress indicator while a transition is active and the
     * desktop has accepted its command, rescheduling itself every 450 ms. It stops by itself once
     * either condition fails, and it is also removed on reset or on failure before acceptance.
     */
    private final Runnable workspaceTransitionRefresh = new Runnable() {
        @Override
        public void run() {
            if (!workspaceTransition.isActive() || !workspaceTransition.isDesktopAccepted()) {
                return;
            }
            requestWorkspaces(false);
            mainHandler.postDelayed(this, WORKSPACE_TRANSITION_REFRESH_DELAY_MS);
        }
    };



    /**
     * Order matters here. The model-config coordinator is built first because renderMainScreen
     * reads it. Preferences load before the window style and screens so the saved theme and locale
     * apply. The update manager gets theme and locale through suppliers, so it sees later changes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The send function reads the socket field at call time and reports false when there is no
        // connection. The coordinator also gets the main handler's post as its way onto the UI
        // thread and renderMainScreen as its redraw callback.
        remoteModelConfig = new RemoteModelConfigCoordinator(
                message -> {
                    WebSocket currentSocket = socket;
                    return currentSocket != null && currentSocket.send(message.toString());
                },
                mainHandler::post,
                this::renderMainScreen);
        loadLoginPreferences();
        MobileWindowStyle.apply(this, theme);
        updateManager = new MobileUpdateManager(
                this,
                () -> theme,
                () -> localeName);
        showLoginScreen();
        updateManager.checkOnLaunch();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (updateManager != null) {
            updateManager.onResume();
        }
    }

    @Override
    protected void onPause() {
        if (updateManager != null) {
            updateManager.onPause();
        }
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // The workspace screen may consume the back press; only when it returns false does the
        // default behavior run.
        if (workspaceScreen != null && workspaceScreen.handleBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * Cancels pending transition polling, closes the socket with the normal-closure code 1000, and
     * stops the update manager. The OkHttp executor is shut down last, releasing the client's
     * dispatcher threads.
     */
    @Override
    protected void onDestroy() {
        mainHandler.removeCallbacks(workspaceTransitionRefresh);
        WebSocket currentSocket = socket;
        if (currentSocket != null) {
            currentSocket.close(1000, "Activity destroyed");
            // Nulling the field makes the closed socket's callbacks pass their stale-socket guard
            // without affecting a live connection.
            socket = null;
        }
        if (updateManager != null) {
            updateManager.destroy();
        }
        client.dispatcher().executorService().shutdown();
        super.onDestroy();
    }

    /**
     * Reads saved login and appearance settings. Theme and strings are rebuilt at the end because
     * the field initializers used the defaults.
     */
    private void loadLoginPreferences() {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        lastBrokerUrl = preferences.getString(PREF_BROKER_URL, DEFAULT_BROKER_URL);
        lastUsername = normalizeUsername(preferences.getString(PREF_USERNAME, DEFAULT_USERNAME));
        rememberPassword = preferences.getBoolean(PREF_REMEMBER_PASSWORD, true);
        // The stored password is read only when remember is on; otherwise the form starts empty
        // even if an old value remains.
        lastPassword = rememberPassword ? preferences.getString(PREF_PASSWORD, "") : "";
        themeName = MobileTheme.Name.fromPreference(
                preferences.getString(PREF_THEME, MobileTheme.Name.CLASSIC.preferenceValue));
        localeName = MobileStrings.LocaleName.fromPreference(
                preferences.getString(PREF_LOCALE, MobileStrings.LocaleName.ZH_CN.preferenceValue));
        // An absent set yields an empty default, so on first run no snapshot message is hidden.
        remoteMessageDeletions.restore(
                preferences.getStringSet(PREF_DELETED_REMOTE_MESSAGES, new HashSet<String>()));
        theme = MobileTheme.forName(themeName);
        strings = new MobileStrings(localeName);
    }

    /**
     * Called only after auth.ok, so only credentials that logged in are stored. With remember off,
     * the in-memory password is wiped too and the stored copy removed, so the next login form
     * shows an empty password.
     */
    private void saveLoginPreferences() {
        SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit()
                .putString(PREF_BROKER_URL, lastBrokerUrl)
                .putString(PREF_USERNAME, lastUsername)
                .putBoolean(PREF_REMEMBER_PASSWORD, rememberPassword);
        if (rememberPassword) {
            editor.putString(PREF_PASSWORD, lastPassword);
        } else {
            lastPassword = "";
            editor.remove(PREF_PASSWORD);
        }
        // apply commits asynchronously, so the main thread does not wait on disk.
        editor.apply();
    }

    /**
     * Rebuilds the workspace screen because screens receive the theme only at construction. The
     * unsent command text is read from the old screen first and restored into the new one. An
     * unchanged theme returns early to avoid the rebuild.
     */
    private void changeTheme(MobileTheme.Name nextThemeName) {
        if (themeName == nextThemeName) {
            return;
        }
        // Must be read before showWorkspaceScreen replaces workspaceScreen, or the draft would be
        // lost.
        String commandDraft = workspaceScreen == null ? "" : workspaceScreen.commandTextRaw();
        themeName = nextThemeName;
        theme = MobileTheme.forName(themeName);
        saveAppearancePreferences();
        MobileWindowStyle.apply(this, theme);
        showWorkspaceScreen();
        workspaceScreen.setCommandText(commandDraft);
    }

    /**
     * Works like changeTheme but also re-requests workspaces. That clears a transition that no
     * longer blocks input and turns on the sync indicator.
     */
    private void changeLocale(MobileStrings.LocaleName nextLocaleName) {
        if (localeName == nextLocaleName) {
            return;
        }
        String commandDraft = workspaceScreen == null ? "" : workspaceScreen.commandTextRaw();
        localeName = nextLocaleName;
        strings = new MobileStrings(localeName);
        saveAppearancePreferences();
        MobileWindowStyle.apply(this, theme);
        showWorkspaceScreen();
        workspaceScreen.setCommandText(commandDraft);
        requestWorkspaces();
    }

    /**
     * Theme and locale are written together, so changing one rewrites both keys with their current
     * values.
     */
    private void saveAppearancePreferences() {
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit()
                .putString(PREF_THEME, themeName.preferenceValue)
                .putString(PREF_LOCALE, localeName.preferenceValue)
                .apply();
    }

    /**
     * Returns to the login form and drops authenticated UI state: auth and profile singletons are
     * cleared, the transition and its polling are cancelled, and the avatar is forgotten. The
     * socket is not closed here; logout closes it before calling this.
     */
    private void showLoginScreen() {
        authenticated = false;
        MobileAuthSession.clear();
        MobileUserProfileSession.clear();
        // With no workspace screen, renderMainScreen returns early until a login builds one again.
        workspaceScreen = null;
        workspaceSyncing = false;
        resetWorkspaceTransition();
        userAvatarBitmap = null;
        // connect reads the form through this instance, which is why connect returns early when no
        // login screen exists.
        loginScreen = new LoginScreen(
                this,
                new LoginScreen.Action() {
                    @Override
                    public void connect() {
                        MainActivity.this.connect();
                    }
                },
                theme,
                strings);
        // The form is prefilled from the fields loaded or saved earlier, including the current
        // connection status.
        setContentView(loginScreen.createView(
                lastBrokerUrl,
                lastUsername,
                lastPassword,
                rememberPassword,
                connectionState));
    }

    /**
     * Builds a fresh workspace screen wired to this activity and renders the current state into it
     * at once. It runs after login and after each theme or locale change.
     */
    private void showWorkspaceScreen() {
        workspaceScreen = new WorkspaceScreen(
                this,
                new WorkspaceScreen.Actions() {
                    @Override
                    public void refreshWorkspaces() {
                        MainActivity.this.requestWorkspaces();
                    }

                    @Override
                    public void toggleSettings() {
                        MainActivity.this.toggleSettingsPanel();
                    }

                    @Override
                    public void createSession() {
                        MainActivity.this.createSessionForSelectedWorkspace();
                    }

                    @Override
                    public void openLocalChat() {
                        MainActivity.this.openLocalChat();
                    }

                    @Override
                    public void checkForUpdates() {
                        // updateManager is assigned in onCreate before any screen exists, so it is
                        // set when this action fires.
                        updateManager.checkManually();
                    }

                    @Override
                    public void requestModelConfig(String workspaceId) {
                        remoteModelConfig.request(workspaceId);
                    }

                    @Override
                    public void updateModelConfig(
                            String workspaceId,
                            String providerId,
                            String modelId,
                            String reasoningEffort,
                            String revision) {
                        remoteModelConfig.update(workspaceId, providerId, modelId, reasoningEffort, revision);
                    }

                    @Override
                    public void selectWorkspace(int index) {
                        MainActivity.this.selectWorkspace(index);
                    }

                    @Override
                    public void selectSession(String sessionId) {
                        MainActivity.this.selectSession(sessionId);
                    }

                    @Override
                    public void sendCommand() {
                        MainActivity.this.sendCommand();
                    }

                    @Override
                    public void stopCommand() {
                        MainActivity.this.stopCommand();
                    }

                    @Override
                    public void deleteMessage(String sessionId, String messageId) {
                        MainActivity.this.deleteRemoteMessage(sessionId, messageId);
                    }

                    @Override
                    public void logout() {
                        MainActivity.this.logout();
                    }

                    @Override
                    public void changeTheme(MobileTheme.Name nextThemeName) {
                        MainActivity.this.changeTheme(nextThemeName);
                    }

                    @Override
                    public void changeLocale(MobileStrings.LocaleName nextLocaleName) {
                        MainActivity.this.changeLocale(nextLocaleName);
                    }
                },
                theme,
                strings);
        setContentView(workspaceScreen.createView());
        renderMainScreen();
    }

    /**
     * Both the activity flag and the shared MobileAuthSession must report a login. Otherwise the
     * user goes back to the login form instead of LocalChatActivity.
     */
    private void openLocalChat() {
        if (!authenticated || !MobileAuthSession.isAuthenticated()) {
            showLoginScreen();
            return;
        }
        startActivity(new Intent(this, LocalChatActivity.class));
    }


    /**
     * Closes any previous socket, then reads and validates the form. An empty URL fails before the
     * connect button is disabled, and an unparsable URL re-enables it. Otherwise the new WebSocket
     * is stored in socket at once, and its listener sends auth when it opens.
     */
    private void connect() {
        WebSocket currentSocket = socket;
        if (currentSocket != null) {
            // The old socket's callbacks may still arrive later; the listener guards below ignore
            // them once a different socket is stored.
            currentSocket.close(1000, "Reconnect");
            socket = null;
        }
        if (loginScreen == null) {
            return;
        }

        lastBrokerUrl = loginScreen.brokerUrl();
        lastUsername = normalizeUsername(loginScreen.username());
        lastPassword = loginScreen.password();
        rememberPassword = loginScreen.rememberPassword();
        // Only emptiness is checked here. Malformed URLs are caught when Request.Builder parses
        // them.
        if (lastBrokerUrl.isEmpty()) {
            setConnectionStatus("missing_broker");
            return;
        }

        loginScreen.setConnectEnabled(false);
        setConnectionStatus("connecting");
        appendLog("Connecting to " + lastBrokerUrl);

        final Request request;
        try {
            // OkHttp's url(String) throws IllegalArgumentException for text it cannot parse as an
            // http, https, ws or wss URL.
            request = new Request.Builder()
                    .url(lastBrokerUrl)
                    .build();
        } catch (IllegalArgumentException e) {
            loginScreen.setConnectEnabled(true);
            setConnectionStatus("invalid_broker");
            appendLog("Invalid broker URL: " + e.getMessage());
            return;
        }

        // OkHttp invokes these callbacks on its own threads, not the main thread.
        socket = client.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                setConnectionStatus("authenticating");
                // Authentication runs inside the socket. The broker's reply arrives through
                // handleMessage as auth.ok or error.
                sendJson(authPayload());
                appendLog("Socket opened");
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                handleMessage(text);
            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                // Binary frames are decoded as UTF-8 and handled exactly like text frames.
                handleMessage(bytes.utf8());
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable error, Response response) {
                // A socket replaced by a later connect can still report. It is ignored, so it
                // cannot null the new one, overwrite its status or reset its transition.
                if (socket != null && socket != webSocket) {
                    return;
                }
                // These fields change on the callback thread, while the transition reset and
                // button change are posted because they touch screen state.
                socket = null;
                workspaceSyncing = false;
                mainHandler.post(() -> {
                    resetWorkspaceTransition();
                    // Connect is re-enabled only before login; after login the workspace screen is
                    // showing and the login screen is not in use.
                    if (!authenticated && loginScreen != null) {
                        loginScreen.setConnectEnabled(true);
                    }
                    renderMainScreen();
                });
                setConnectionStatus("connection_failed");
                appendLog("Connection failed: " + error.getMessage());
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                // Same stale-socket guard as onFailure.
                if (socket != null && socket != webSocket) {
                    return;
                }
                socket = null;
                workspaceSyncing = false;
                mainHandler.post(() -> {
                    resetWorkspaceTransition();
                    renderMainScreen();
                });
                // The status key depends on whether login had completed when the socket closed.
                // After logout, authenticated is already false, so the result is not_connected.
                setConnectionStatus(authenticated ? "disconnected" : "not_connected");
                appendLog("Socket closed: " + reason);
            }
        });
    }


    /**
     * Builds the auth message. deviceId is android- followed by the device's Android ID, and
     * deviceName is the hardware model. If a put fails, the partly filled object is still returned
     * and sent.
     */
    private JSONObject authPayload() {
        JSONObject payload = new JSONObject();
        try {
            payload.put("type", "auth");
            payload.put("role", "mobile");
            payload.put("username", lastUsername);
            payload.put("password", lastPassword);
            payload.put("deviceId", "android-" + Settings.Secure.getString(
                    getContentResolver(), Settings.Secure.ANDROID_ID));
            payload.put("deviceName", Build.MODEL);
        } catch (JSONException e) {
            appendLog("Unable to build auth payload: " + e.getMessage());
        }
        return payload;
    }

    /**
     * User-facing refresh: it drops a transition that no longer blocks input, then requests with
     * the progress indicator.
     */
    private void requestWorkspaces() {
        clearWorkspaceTransitionProtection();
        requestWorkspaces(true);
    }

    /**
     * With showProgress false, as in transition polling, the sync flag and the request log line
     * are untouched, so each 450 ms poll leaves the indicator and the log unchanged.
     */
    private void requestWorkspaces(boolean showProgress) {
        if (socket == null) {
            if (showProgress) {
                // Without a socket the flag is cleared only for a user refresh; Not connected is
                // logged in both cases.
                workspaceSyncing = false;
            }
            renderMainScreen();
            appendLog("Not connected");
            return;
        }
        JSONObject payload = new JSONObject();
        try {
            if (showProgress) {
                workspaceSyncing = true;
                renderMainScreen();
            }
            payload.put("type", "mobile.list_workspaces");
            sendJson(payload);
            if (showProgress) {
                appendLog("Requested workspace list");
            }
        } catch (JSONException e) {
            if (showProgress) {
                workspaceSyncing = false;
            }
            renderMainScreen();
            appendLog("Unable to request workspaces: " + e.getMessage());
        }
    }

    /**
     * Asks for the profile; the reply arrives as profile.state and is handled by
     * updateProfileState.
     */
    private void requestProfileState() {
        JSONObject payload = new JSONObject();
        try {
            payload.put("type", "profile.get");
            sendJson(payload);
            appendLog("Requested profile state");
        } catch (JSONException e) {
            appendLog("Unable to request profile state: " + e.getMessage());
        }
    }

    /**
     * Sends the composer text to the selected workspace and session, then echoes it locally as a
     * user bubble plus an assistant placeholder that later status updates replace. It refuses
     * while a transition blocks input, or when a selection, the socket or the text is missing.
     */
    private void sendCommand() {
        if (workspaceTransition.isBlocking()) {
            appendLog("Waiting for the desktop workspace to become ready");
            return;
        }
        // A leftover transition that no longer blocks is dropped here, before a new one may start
        // below.
        clearWorkspaceTransitionProtection();
        JSONObject workspace = remoteSessionLookup.selectedWorkspace(selectedWorkspaceIndex);
        SessionItem session = remoteSessionLookup.findSession(selectedSessionId);
        if (workspace == null || session == null) {
            appendLog("Select an online workspace first");
            return;
        }
        if (socket == null) {
            appendLog("Not connected");
            return;
        }
        String commandText = workspaceScreen == null ? "" : workspaceScreen.commandText();
        if (commandText.isEmpty()) {
            appendLog("Command cannot be empty");
            return;
        }

        try {
            // requestId is derived from the send time in milliseconds, for example cmd-123456, and
            // the same time later bounds the snapshot search for this command.
            long requestStartedAt = System.currentTimeMillis();
            String requestId = "cmd-" + requestStartedAt;
            String workspaceId = MobileFormatters.workspaceId(workspace);
            // A workspace flagged current is already open on the desktop. Any other workspace must
            // first be prepared, so a transition records the request, text, label and send time to
            // find the desktop session later.
            boolean existingWorkspace = workspace.optBoolean("current", false);
            JSONObject payload = new JSONObject();
            payload.put("type", "mobile.command");
            payload.put("requestId", requestId);
            payload.put("workspaceId", workspaceId);
            payload.put("sessionId", session.id);
            payload.put("text", commandText);
            sendJson(payload);
            // Registered under the local session id; completeWorkspaceTransition may later rebind
            // it to the desktop's session id.
            remoteCommands.start(requestId, session.id);
            if (!existingWorkspace) {
                workspaceTransition.start(
                        requestId,
                        workspaceId,
                        commandText,
                        workspace.optString("label", "workspace"),
                        requestStartedAt);
            }

            session.title = MobileMessagePresentation.titleFromCommand(commandText);
            session.titleKey = null;
            // A non-current target shows preparing until the desktop accepts the command.
            session.status = existingWorkspace ? "running" : "preparing";
            session.updatedAt = MobileFormatters.timeLabel();
            session.messages.add(new MessageItem(
                    requestId + "-user",
                    "User",
                    commandText,
                    MobileFormatters.timeLabel(),
                    true,
                    false,
                    ""));
            // The placeholder's id, requestId plus -assistant, is reused by
            // replaceCommandProgressMessage so status updates overwrite it in place.
            session.messages.add(new MessageItem(
                    requestId + "-assistant",
                    "CallaTia Agent",
                    "",
                    "sent_to_workspace",
                    workspace.optString("label", "workspace"),
                    "queued",
                    false,
                    false,
                    "AI"));
            // The composer is cleared only after the send and the local echo succeeded; a
            // JSONException keeps the draft.
            workspaceScreen.clearCommand();
            renderMainScreen();
            scrollMessagesToBottom();
            appendLog("Command sent to " + workspace.optString("label", "workspace"));
        } catch (JSONException e) {
            appendLog("Unable to send command: " + e.getMessage());
        }
    }

    /**
     * Asks the desktop to cancel the command the tracker holds for the selected session. Without
     * workspace, session or socket it returns silently. The session shows cancelling until a later
     * status arrives.
     */
    private void stopCommand() {
        JSONObject workspace = remoteSessionLookup.selectedWorkspace(selectedWorkspaceIndex);
        SessionItem session = remoteSessionLookup.findSession(selectedSessionId);
        if (workspace == null || session == null || socket == null) {
            return;
        }
        String requestId = remoteCommands.requestId(session.id);
        if (requestId == null || requestId.isEmpty()) {
            appendLog("No running remote command is available to stop");
            return;
        }

        try {
            JSONObject payload = new JSONObject();
            payload.put("type", "mobile.command_cancel");
            payload.put("requestId", requestId);
            payload.put("workspaceId", MobileFormatters.workspaceId(workspace));
            payload.put("sessionId", session.id);
            sendJson(payload);

            session.status = "cancelling";
            session.updatedAt = MobileFormatters.timeLabel();
            // The progress bubble is replaced in place with a cancelling state that carries a body
            // key instead of text.
            replaceCommandProgressMessage(
                    session,
                    requestId,
                    "",
                    "desktop_cancelling",
                    "cancelling",
                    false);
            renderMainScreen();
            appendLog("Command cancellation requested");
        } catch (JSONException e) {
            appendLog("Unable to stop command: " + e.getMessage());
        }
    }

    /**
     * Removes the first message with this id and records user, session and message so later
     * snapshots keep it hidden. The whole deletion set is saved each time. An unknown session, an
     * empty id or a message not present changes nothing.
     */
    private void deleteRemoteMessage(String sessionId, String messageId) {
        SessionItem session = remoteSessionLookup.findSession(sessionId);
        if (session == null || messageId == null || messageId.isEmpty()) {
            return;
        }
        for (int i = 0; i < session.messages.size(); i++) {
            if (messageId.equals(session.messages.get(i).id)) {
                session.messages.remove(i);
                remoteMessageDeletions.delete(lastUsername, session.id, messageId);
                getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit()
                        .putStringSet(
                                PREF_DELETED_REMOTE_MESSAGES, remoteMessageDeletions.snapshot())
                        .apply();
                renderMainScreen();
                return;
            }
        }
    }

    /**
     * Runs on the socket thread. It parses the JSON and dispatches on type: known types first,
     * then the model-config coordinator, then error; anything left is logged raw. Text that is not
     * a JSON object is logged as invalid.
     */
    private void handleMessage(String rawMessage) {
        try {
            JSONObject message = new JSONObject(rawMessage);
            String type = message.optString("type");
            if ("auth.ok".equals(type)) {
                // Login handling runs on the main thread in this order: mark authenticated,
                // persist the credentials, build the workspace screen, then request profile and
                // workspaces. workspaceSyncing is set before the screen is built so its first
                // render already shows syncing.
                mainHandler.post(() -> {
                    authenticated = true;
                    MobileAuthSession.markAuthenticated();
                    saveLoginPreferences();
                    settingsExpanded = false;
                    setConnectionStatus("logged_in");
                    workspaceSyncing = true;
                    showWorkspaceScreen();
                    requestProfileState();
                    requestWorkspaces();
                });
                appendLog("Authenticated");
                return;
            }
            if ("workspace.list".equals(type)) {
                updateWorkspaces(message.optJSONArray("workspaces"));
                return;
            }
            if ("profile.state".equals(type)) {
                updateProfileState(message.optJSONObject("profile"));
                return;
            }
            if ("command.status".equals(type)) {
                updateCommandStatus(message);
                return;
            }
            // A true result means the coordinator took the message, so it never reaches the error
            // branch or the raw log.
            if (remoteModelConfig.handleMessage(message)) {
                return;
            }
            // Before login a broker error counts as a failed login and re-enables connect. After
            // login it becomes server_error. In both cases syncing stops and any transition is
            // reset.
            if ("error".equals(type)) {
                mainHandler.post(() -> {
                    workspaceSyncing = false;
                    resetWorkspaceTransition();
                    renderMainScreen();
                });
                setConnectionStatus(authenticated ? "server_error" : "auth_failed");
                mainHandler.post(() -> {
                    if (!authenticated && loginScreen != null) {
                        loginScreen.setConnectEnabled(true);
                    }
                });
                appendLog("Broker error: " + message.optString("message"));
                return;
            }
            appendLog("Message: " + rawMessage);
        } catch (JSONException e) {
            appendLog("Invalid message: " + rawMessage);
        }
    }

    /**
     * Replaces the workspace list on the main thread while keeping the selection by id. Example: B
     * at index 1 and a new list [B, C] give index 0; if B is gone the first workspace is chosen,
     * and an empty list leaves the index negative. Sessions are then rebuilt, and a ready
     * transition completes before rendering so its selection is drawn.
     */
    private void updateWorkspaces(final JSONArray remoteWorkspaces) {
        mainHandler.post(() -> {
            // Captured before the list is cleared, because the old index means nothing after a
            // reorder.
            String selectedWorkspaceId = remoteSessionLookup.selectedWorkspaceId(selectedWorkspaceIndex);
            workspaceSyncing = false;
            workspaces.clear();
            if (remoteWorkspaces != null) {
                for (int i = 0; i < remoteWorkspaces.length(); i++) {
                    JSONObject workspace = remoteWorkspaces.optJSONObject(i);
                    if (workspace != null) {
                        workspaces.add(workspace);
                        // Each workspace is shown to an active transition, which may thereby
                        // become ready.
                        observeWorkspaceTransition(workspace);
                    }
                }
            }
            selectedWorkspaceIndex = remoteSessionLookup.findWorkspaceIndex(selectedWorkspaceId);
            if (selectedWorkspaceIndex < 0 && !workspaces.isEmpty()) {
                selectedWorkspaceIndex = 0;
            }
            syncWorkspaceSessions();
            ensureSelectedSession();
            // Checked after syncWorkspaceSessions and ensureSelectedSession so the transition's
            // session choice overrides their selection.
            boolean transitionCompleted = workspaceTransition.isReady();
            if (transitionCompleted) {
                completeWorkspaceTransition();
            }
            renderMainScreen();
            // The message view scrolls only when a transition just completed, so the newly
            // selected desktop session opens at its latest message.
            if (transitionCompleted) {
                scrollMessagesToBottom();
            }
            appendLog("Workspace count: " + workspaces.size());
        });
    }

    /**
     * A null profile counts as an empty avatar URL. The bitmap is decoded again only when the
     * profile session reports a change or none is held yet.
     */
    private void updateProfileState(final JSONObject profile) {
        mainHandler.post(() -> {
            String avatarDataUrl = profile == null ? "" : profile.optString("avatarDataUrl", "");
            boolean avatarChanged = MobileUserProfileSession.updateAvatar(avatarDataUrl);
            if (avatarChanged || userAvatarBitmap == null) {
                userAvatarBitmap = MobileFormatters.decodeAvatarDataUrl(avatarDataUrl);
            }
            renderMainScreen();
            appendLog(userAvatarBitmap == null ? "Profile state updated" : "Profile avatar synced");
        });
    }

    /**
     * Applies a command.status update on the main thread. It first feeds the transition: accepted
     * starts polling, and a terminal status before acceptance marks it failed and stops polling.
     * It then finds the owning session through the tracker; a status for an unknown or finished
     * command is only logged. Finally the session status and the trailing progress bubble change,
     * and a terminal status releases the tracker entry.
     */
    private void updateCommandStatus(final JSONObject message) {
        mainHandler.post(() -> {
            String requestId = message.optString("requestId");
            String statusName = message.optString("status", "status");
            String statusMessage = message.optString("message", "");
            boolean matchesTransitionCommand = workspaceTransition.matchesRequest(requestId);
            if (matchesTransitionCommand && "accepted".equals(statusName)) {
                workspaceTransition.markDesktopAccepted(requestId);
                // Polling starts after acceptance because the desktop is then preparing the
                // workspace and later lists will show the command's session.
                scheduleWorkspaceTransitionRefresh();
            }
            if (matchesTransitionCommand
                    && MobileMessagePresentation.isTerminalCommandStatus(statusName)
                    && !workspaceTransition.isDesktopAccepted()) {
                workspaceTransition.markFailed(requestId);
                mainHandler.removeCallbacks(workspaceTransitionRefresh);
            }
            SessionItem targetSession = remoteSessionLookup.findSession(
                    remoteCommands.sessionId(requestId));
            if (targetSession == null) {
                appendLog("Ignored status for inactive command " + requestId);
                renderMainScreen();
                return;
            }
            // These three status names render the bubble as an error and set the session to
            // failed, unless the preparing case applies first.
            boolean errorStatus = "failed".equals(statusName)
                    || "error".equals(statusName)
                    || "rejected".equals(statusName);
            String storedStatus = normalizeStatusCode(statusName);
            // The presentation helper returns either a localizable body key or null. Only when no
            // key applies is a literal body built from the status and message.
            String messageBodyKey = MobileMessagePresentation.commandStatusBodyKey(statusName, statusMessage);
            String messageBody = messageBodyKey == null
                    ? MobileMessagePresentation.commandStatusBody(statusName, statusMessage)
                    : "";
            // Example: queued or sent for a transition command not yet accepted shows preparing;
            // failed shows failed; a waiting status shows running, or cancelling when it is
            // cancelling; any other name is stored as is.
            String nextStatus;
            if (matchesTransitionCommand
                    && !workspaceTransition.isDesktopAccepted()
                    && ("queued".equals(storedStatus) || "sent".equals(storedStatus))) {
                nextStatus = "preparing";
            } else if (errorStatus) {
                nextStatus = "failed";
            } else if (MobileMessagePresentation.isWaitingStatus(storedStatus)) {
                nextStatus = "cancelling".equals(storedStatus) ? "cancelling" : "running";
            } else {
                nextStatus = storedStatus;
            }
            targetSession.status = nextStatus;
            targetSession.updatedAt = MobileFormatters.timeLabel();
            replaceCommandProgressMessage(
                    targetSession,
                    requestId,
                    messageBody,
                    messageBodyKey,
                    storedStatus,
                    errorStatus);
            // A terminal status ends tracking, so a later update for the same requestId is ignored
            // as inactive.
            if (MobileMessagePresentation.isTerminalCommandStatus(statusName)) {
                remoteCommands.finish(requestId);
            }

            renderMainScreen();
            scrollMessagesToBottom();
            appendLog("Command " + statusName + ": " + statusMessage);
        });
    }

    /**
     * If the last message is a command progress message it is overwritten; otherwise the new one
     * is appended. The new bubble takes the old bubble's id when that id is non-empty, else
     * requestId plus -assistant, else an empty id when requestId is empty.
     */
    private void replaceCommandProgressMessage(
            SessionItem session,
            String requestId,
            String body,
            String bodyKey,
            String status,
            boolean error) {
        int messageIndex = session.messages.size() - 1;
        String assistantMessageId = requestId == null || requestId.isEmpty()
                ? ""
                : requestId + "-assistant";
        // Reuse the id of a trailing progress message so it is replaced in place.
        if (messageIndex >= 0
                && MobileMessagePresentation.isCommandProgressMessage(session.messages.get(messageIndex))
                && !session.messages.get(messageIndex).id.isEmpty()) {
            assistantMessageId = session.messages.get(messageIndex).id;
        }
        // The label slot is null here, unlike the placeholder built in sendCommand, which carries
        // the workspace label.
        MessageItem message = new MessageItem(
                assistantMessageId,
                "CallaTia Agent",
                body,
                bodyKey,
                null,
                status,
                false,
                error,
                "AI");
        if (messageIndex >= 0 && MobileMessagePresentation.isCommandProgressMessage(session.messages.get(messageIndex))) {
            session.messages.set(messageIndex, message);
        } else {
            session.messages.add(message);
        }
    }

    /**
     * Reconciles the flat session list with the new workspaces. A workspace held by a transition
     * is skipped, so its local sessions survive. A non-empty desktop snapshot replaces that
     * workspace's sessions. A workspace with neither a snapshot nor a local session gets one
     * default session. Sessions of vanished workspaces are removed unless held.
     */
    private void syncWorkspaceSessions() {
        Set<String> activeWorkspaceIds = new HashSet<String>();
        for (JSONObject workspace : workspaces) {
            String workspaceId = MobileFormatters.workspaceId(workspace);
            activeWorkspaceIds.add(workspaceId);
            if (workspaceTransition.shouldHoldWorkspaceSnapshot(workspaceId)) {
                continue;
            }
            JSONArray snapshotSessions = workspace.optJSONArray("sessions");
            if (snapshotSessions != null && snapshotSessions.length() > 0) {
                replaceWorkspaceSessionsFromRemote(workspace, snapshotSessions);
                continue;
            }
            // A workspace with an empty or missing snapshot keeps whatever local sessions it
            // already has.
            if (remoteSessionLookup.hasSession(workspaceId)) {
                continue;
            }
            // The fixed id session-<workspaceId>-default together with the hasSession check above
            // keeps repeated syncs from adding another default session.
            SessionItem session = new SessionItem("session-" + workspaceId + "-default", workspaceId);
            session.title = "";
            session.titleKey = "current";
            session.subtitle = workspace.optString("deviceName", "Desktop");
            session.updatedAt = MobileFormatters.timeLabel();
            session.status = workspace.optBoolean("current")
                    ? "current"
                    : "recent";
            session.messages.add(new MessageItem(
                    "CallaTia Agent",
                    "",
                    "connected_to_workspace",
                    workspace.optString("label", "workspace"),
                    "ready",
                    false,
                    false,
                    "AI"));
            sessions.add(session);
        }
        // Walks backwards so removing an entry does not shift the indexes still to be visited.
        for (int i = sessions.size() - 1; i >= 0; i--) {
            if (!activeWorkspaceIds.contains(sessions.get(i).workspaceId)
                    && !workspaceTransition.shouldHoldWorkspaceSnapshot(
                            sessions.get(i).workspaceId)) {
                sessions.remove(i);
            }
        }
    }

    /**
     * Replaces the local sessions of a single workspace with the desktop snapshot
     * and follows the desktop's active session when the selection belongs there.
     */
    private void replaceWorkspaceSessionsFromRemote(JSONObject workspace, JSONArray snapshotSessions) {
        String workspaceId = MobileFormatters.workspaceId(workspace);
        // Every local session of the workspace is dropped, including sessions created only on the
        // phone.
        for (int i = sessions.size() - 1; i >= 0; i--) {
            if (workspaceId.equals(sessions.get(i).workspaceId)) {
                sessions.remove(i);
            }
        }
        for (int i = 0; i < snapshotSessions.length(); i++) {
            JSONObject sessionJson = snapshotSessions.optJSONObject(i);
            if (sessionJson == null) {
                continue;
            }
            SessionItem session = sessionFromRemoteSnapshot(workspace, sessionJson);
            if (session != null) {
                sessions.add(session);
            }
        }
        // The desktop's active session is followed only if it exists after the rebuild and the
        // current selection is missing or already in this workspace, so a selection in another
        // workspace is kept.
        String activeSessionId = workspace.optString("activeSessionId", "");
        if (!activeSessionId.isEmpty() && remoteSessionLookup.findSession(activeSessionId) != null) {
            SessionItem currentSelection = remoteSessionLookup.findSession(selectedSessionId);
            if (currentSelection == null || workspaceId.equals(currentSelection.workspaceId)) {
                selectedSessionId = activeSessionId;
            }
        }
    }

    /**
     * Builds one session from a desktop snapshot entry; an entry without an id yields null and is
     * skipped by the caller. A missing title switches to the desktop title key.
     */
    private SessionItem sessionFromRemoteSnapshot(JSONObject workspace, JSONObject sessionJson) {
        String workspaceId = MobileFormatters.workspaceId(workspace);
        String sessionId = sessionJson.optString("id", "");
        if (sessionId.isEmpty()) {
            return null;
        }
        SessionItem session = new SessionItem(sessionId, workspaceId);
        session.title = sessionJson.optString("title", "");
        session.titleKey = session.title.isEmpty() ? "desktop" : null;
        session.subtitle = workspace.optString("deviceName", "Desktop");
        session.updatedAt = MobileFormatters.timeLabel(sessionJson.optLong("updatedAt", 0));
        // The status label is derived from all snapshot messages, including ones the user deleted
        // locally.
        session.status = MobileMessagePresentation.sessionStatusLabel(
                sessionJson.optString("status", ""),
                sessionJson.optJSONArray("messages"));
        JSONArray snapshotMessages = sessionJson.optJSONArray("messages");
        if (snapshotMessages != null) {
            for (int i = 0; i < snapshotMessages.length(); i++) {
                JSONObject messageJson = snapshotMessages.optJSONObject(i);
                if (messageJson != null) {
                    MessageItem message = messageFromRemoteSnapshot(messageJson);
                    // Deletions are keyed by the current username as well, so another account on
                    // the same device still sees the message.
                    if (!remoteMessageDeletions.contains(
                            lastUsername, session.id, message.id)) {
                        session.messages.add(message);
                    }
                }
            }
        }
        // If every message was deleted or none existed, a placeholder explaining the empty session
        // is added, so a built session always has at least one message.
        if (session.messages.isEmpty()) {
            session.messages.add(new MessageItem(
                    "CallaTia Agent",
                    "",
                    "desktop_session_empty",
                    null,
                    "ready",
                    false,
                    false,
                    "AI"));
        }
        return session;
    }

    /**
     * A role of user marks the message as the user's own; a missing role counts as assistant. A
     * status of error, failed or cancelled makes it an error bubble, and only assistant messages
     * get an avatar label.
     */
    private MessageItem messageFromRemoteSnapshot(JSONObject messageJson) {
        boolean mine = "user".equals(messageJson.optString("role", "assistant"));
        String remoteStatus = messageJson.optString("status", "");
        // An explicit status takes the place of the creation time label.
        String statusLabel = !remoteStatus.isEmpty()
                ? normalizeStatusCode(remoteStatus)
                : MobileFormatters.timeLabel(messageJson.optLong("createdAt", 0));
        String avatarLabel = mine ? "" : MobileMessagePresentation.assistantAvatarLabel(messageJson);
        boolean error = "error".equals(remoteStatus)
                || "failed".equals(remoteStatus)
                || "cancelled".equals(remoteStatus);
        return new MessageItem(
                messageJson.optString("id", ""),
                mine ? "User" : "CallaTia Agent",
                messageJson.optString("content", ""),
                statusLabel,
                mine,
                error,
                avatarLabel);
    }

    /**
     * Creates a session only on the phone; nothing is sent to the broker. Its id joins the
     * workspace id and current millis, and it is inserted at the top, selected, and its workspace
     * expanded. A later non-empty desktop snapshot for the workspace replaces it with the other
     * local sessions.
     */
    private void createSessionForSelectedWorkspace() {
        if (workspaceTransition.isBlocking()) {
            return;
        }
        clearWorkspaceTransitionProtection();
        JSONObject workspace = remoteSessionLookup.selectedWorkspace(selectedWorkspaceIndex);
        if (workspace == null) {
            appendLog("No workspace selected");
            return;
        }
        String workspaceId = MobileFormatters.workspaceId(workspace);
        SessionItem session = new SessionItem("session-" + workspaceId + "-" + System.currentTimeMillis(), workspaceId);
        session.title = "";
        session.titleKey = "new";
        session.subtitle = workspace.optString("label", "workspace");
        session.updatedAt = MobileFormatters.timeLabel();
        session.status = "ready";
        session.messages.add(new MessageItem(
                "CallaTia Agent",
                "",
                "new_session_created",
                null,
                "ready",
                false,
                false,
                "AI"));
        sessions.add(0, session);
        selectedSessionId = session.id;
        expandedWorkspaceIds.add(workspaceId);
        renderMainScreen();
    }

    /**
     * One tap both selects a workspace and toggles its expansion, so a second tap collapses it.
     * The session selection moves into that workspace if it was elsewhere.
     */
    private void selectWorkspace(int index) {
        if (workspaceTransition.isBlocking()) {
            return;
        }
        clearWorkspaceTransitionProtection();
        selectedWorkspaceIndex = index;
        JSONObject workspace = remoteSessionLookup.selectedWorkspace(selectedWorkspaceIndex);
        if (workspace != null) {
            String workspaceId = MobileFormatters.workspaceId(workspace);
            if (expandedWorkspaceIds.contains(workspaceId)) {
                expandedWorkspaceIds.remove(workspaceId);
            } else {
                expandedWorkspaceIds.add(workspaceId);
            }
        }
        ensureSelectedSession();
        renderMainScreen();
    }

    /**
     * Also moves the workspace selection to the session's workspace so the two stay consistent. An
     * unknown id still becomes selected but leaves the workspace index unchanged.
     */
    private void selectSession(String sessionId) {
        if (workspaceTransition.isBlocking()) {
            return;
        }
        clearWorkspaceTransitionProtection();
        selectedSessionId = sessionId;
        SessionItem session = remoteSessionLookup.findSession(sessionId);
        if (session != null) {
            selectedWorkspaceIndex = remoteSessionLookup.findWorkspaceIndex(session.workspaceId);
        }
        renderMainScreen();
        scrollMessagesToBottom();
    }

    /**
     * Keeps selectedSessionId inside the selected workspace. The current session stays if it
     * belongs there; otherwise the first of that workspace's sessions in list order is taken, else
     * null. No selected workspace means no session.
     */
    private void ensureSelectedSession() {
        JSONObject workspace = remoteSessionLookup.selectedWorkspace(selectedWorkspaceIndex);
        if (workspace == null) {
            selectedSessionId = null;
            return;
        }
        String workspaceId = MobileFormatters.workspaceId(workspace);
        SessionItem current = remoteSessionLookup.findSession(selectedSessionId);
        if (current != null && workspaceId.equals(current.workspaceId)) {
            return;
        }
        for (SessionItem session : sessions) {
            if (workspaceId.equals(session.workspaceId)) {
                selectedSessionId = session.id;
                return;
            }
        }
        selectedSessionId = null;
    }

    /**
     * The one redraw path: the whole state is passed to the screen each time. It does nothing
     * while the login screen is shown.
     */
    private void renderMainScreen() {
        if (workspaceScreen == null) {
            return;
        }
        workspaceScreen.render(
                workspaces,
                sessions,
                eventLines,
                expandedWorkspaceIds,
                selectedWorkspaceIndex,
                selectedSessionId,
                connectionState,
                workspaceSyncing,
                workspaceTransition.isBlocking(),
                workspaceTransition.workspaceLabel(),
                settingsExpanded,
                socket != null,
                userAvatarBitmap,
                remoteModelConfig.stateFor(remoteSessionLookup.selectedWorkspaceId(selectedWorkspaceIndex)),
                remoteModelConfig.isLoading(),
                remoteModelConfig.notice());
    }

    /**
     * Opening the panel also fetches the selected workspace's model configuration; closing only
     * redraws.
     */
    private void toggleSettingsPanel() {
        if (workspaceTransition.isBlocking()) {
            return;
        }
        clearWorkspaceTransitionProtection();
        settingsExpanded = !settingsExpanded;
        if (settingsExpanded) {
            remoteModelConfig.request(remoteSessionLookup.selectedWorkspaceId(selectedWorkspaceIndex));
        }
        renderMainScreen();
    }

    /**
     * Resets the transition, closes the socket and nulls the field at once, then clears
     * authenticated before the close callback can report. That callback therefore resolves to
     * not_connected, and the login screen is shown.
     */
    private void logout() {
        resetWorkspaceTransition();
        WebSocket currentSocket = socket;
        if (currentSocket != null) {
            currentSocket.close(1000, "Logout");
            socket = null;
        }
        authenticated = false;
        setConnectionStatus("not_connected");
        showLoginScreen();
    }

    /**
     * Reads socket once into a local, so a callback nulling the field between the check and the
     * send cannot cause a NullPointerException. The boolean result of send is not used.
     */
    private void sendJson(JSONObject payload) {
        WebSocket currentSocket = socket;
        if (currentSocket == null) {
            appendLog("Not connected");
            return;
        }
        currentSocket.send(payload.toString());
    }

    /**
     * Only matters while a transition is active. The snapshot's current flag and any session found
     * holding the pending command are handed to the transition.
     */
    private void observeWorkspaceTransition(JSONObject workspace) {
        if (!workspaceTransition.isActive()) {
            return;
        }
        String workspaceId = MobileFormatters.workspaceId(workspace);
        workspaceTransition.observeWorkspaceSnapshot(
                workspaceId,
                workspace.optBoolean("current", false),
                workspaceSessionContainingPendingCommand(workspace));
    }

    /**
     * Finds the desktop session holding a user message with the pending command
     * text, created no earlier than five seconds before the command was sent.
     */
    private String workspaceSessionContainingPendingCommand(JSONObject workspace) {
        // Only the workspace the transition targets is searched.
        if (!workspaceTransition.matchesWorkspace(MobileFormatters.workspaceId(workspace))) {
            return null;
        }
        JSONArray remoteSessions = workspace.optJSONArray("sessions");
        if (remoteSessions == null) {
            return null;
        }
        String pendingText = workspaceTransition.commandText();
        // Example: a command sent at 100000 ms gives a cutoff of 95000, so a matching message
        // created at 94000 is treated as older and skipped, while a missing or zero createdAt
        // passes. Math.max keeps the cutoff from going negative.
        long oldestCreatedAt = Math.max(0,
                workspaceTransition.startedAt() - 5000);
        for (int sessionIndex = 0; sessionIndex < remoteSessions.length(); sessionIndex++) {
            JSONObject session = remoteSessions.optJSONObject(sessionIndex);
            JSONArray messages = session == null ? null : session.optJSONArray("messages");
            if (messages == null) {
                continue;
            }
            // Messages are scanned from newest to oldest, and the first session with a matching
            // user message wins.
            for (int messageIndex = messages.length() - 1; messageIndex >= 0; messageIndex--) {
                JSONObject message = messages.optJSONObject(messageIndex);
                if (message == null || !"user".equals(message.optString("role", ""))) {
                    continue;
                }
                long createdAt = message.optLong("createdAt", 0);
                if (matchesPendingCommandContent(
                        pendingText, message.optString("content", ""))
                        && (createdAt <= 0 || createdAt >= oldestCreatedAt)) {
                    return session.optString("id", "");
                }
            }
        }
        return null;
    }

    /**
     * Example: a 9000-character command is stored by the desktop as its first 8000 characters plus
     * ..., 8003 in all, and still matches. A command of 8000 characters or fewer must match
     * exactly.
     */
    private boolean matchesPendingCommandContent(String pendingText, String storedText) {
        if (pendingText.equals(storedText)) {
            return true;
        }
        return pendingText.length() > REMOTE_WORKSPACE_MESSAGE_CONTENT_LIMIT
                && storedText.equals(pendingText.substring(
                        0,
                        REMOTE_WORKSPACE_MESSAGE_CONTENT_LIMIT) + "...");
    }

    /**
     * Removing first keeps only one pending refresh, even when accepted arrives more than once.
     */
    private void scheduleWorkspaceTransitionRefresh() {
        mainHandler.removeCallbacks(workspaceTransitionRefresh);
        mainHandler.postDelayed(
                workspaceTransitionRefresh,
                WORKSPACE_TRANSITION_REFRESH_DELAY_MS);
    }

    /**
     * Moves the tracked command from the local session to the desktop session found for it, only
     * if the command is still tracked, and selects that session. The label is read before the
     * reset clears the transition.
     */
    private void completeWorkspaceTransition() {
        String requestId = workspaceTransition.requestId();
        String sessionId = workspaceTransition.authoritativeSessionId();
        if (requestId != null
                && sessionId != null
                && remoteCommands.sessionId(requestId) != null) {
            remoteCommands.rebind(requestId, sessionId);
        }
        if (sessionId != null) {
            selectedSessionId = sessionId;
        }
        String workspaceLabel = workspaceTransition.workspaceLabel();
        resetWorkspaceTransition();
        appendLog("Desktop workspace ready: " + workspaceLabel);
    }

    /**
     * Polling is removed together with clearing the transition, so no refresh runs against an
     * empty transition.
     */
    private void resetWorkspaceTransition() {
        mainHandler.removeCallbacks(workspaceTransitionRefresh);
        workspaceTransition.clear();
    }

    /** Clears a transition that is still active but no longer blocks input. */
    private void clearWorkspaceTransitionProtection() {
        // Called at the start of user actions: a transition still blocking input is kept, while an
        // active one that no longer blocks is dropped.
        if (workspaceTransition.isActive() && !workspaceTransition.isBlocking()) {
            resetWorkspaceTransition();
        }
    }

    /**
     * Callable from socket threads because the list change is posted to the main handler. Each
     * line is prefixed with a time label, and lines beyond 40 are dropped oldest first.
     */
    private void appendLog(final String message) {
        mainHandler.post(() -> {
            eventLines.add(MobileFormatters.timeLabel() + "  " + message);
            while (eventLines.size() > MAX_EVENT_LINES) {
                eventLines.remove(0);
            }
            renderMainScreen();
        });
    }

    /**
     * The field is written at once on the calling thread, while the login label update and the
     * redraw are posted.
     */
    private void setConnectionStatus(final String status) {
        connectionState = status;
        mainHandler.post(() -> {
            if (loginScreen != null) {
                loginScreen.setStatus(status);
            }
            renderMainScreen();
        });
    }


    /**
     * null, empty or whitespace-only names become the default username; any other name is trimmed.
     */
    private String normalizeUsername(String username) {
        String value = username == null ? "" : username.trim();
        return value.isEmpty() ? DEFAULT_USERNAME : value;
    }

    /**
     * A null or empty status becomes the literal status, the same default updateCommandStatus uses
     * when the field is missing.
     */
    private String normalizeStatusCode(String status) {
        return status == null || status.isEmpty() ? "status" : status;
    }

    /**
     * No-op while the login screen is shown.
     */
    private void scrollMessagesToBottom() {
        if (workspaceScreen != null) {
            workspaceScreen.scrollMessagesToBottom();
        }
    }


}
