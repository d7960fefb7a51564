/*
 * Runs a chat screen that streams replies from an agent endpoint through LocalAgentClient, keeping
 * chat sessions in memory and persisting them and the agent settings through LocalChatRepository.
 * LocalChatScreen reports user actions through an Actions callback; each handler changes the
 * sessions, saves them and calls render, which re-sorts sessions newest-first before redrawing.
 * Stream callbacks are posted to the main looper and carry a generation token, so output from a
 * stopped or superseded request is dropped. Theme and locale changes rebuild the whole screen but
 * keep the unsent draft.
 */
package com.callatia.remoteagent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

public final class LocalChatActivity extends Activity {
    /**
     * Appearance is kept in plain SharedPreferences under this file and these keys, apart from the
     * chat data held by the repository.
     */
    private static final String UI_PREFS = "callatia_remote_agent";
    private static final String PREF_THEME = "theme";
    private static final String PREF_LOCALE = "locale";

    /**
     * Stream callbacks and profile updates are posted through this handler, so the state below is
     * changed on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept newest-first by render, so index 0 is the most recently updated session when a fallback
     * selection is needed.
     */
    private final List<LocalChatSession> sessions = new ArrayList<>();
    private final LocalAgentClient client = new LocalAgentClient();

    /**
     * Starts as defaults and stays so if loading fails; afterwards it is replaced only after a
     * successful save.
     */
    private LocalAgentConfig config = LocalAgentConfig.defaults();
    private MobileTheme.Name themeName = MobileTheme.Name.CLASSIC;
    private MobileStrings.LocaleName localeName = MobileStrings.LocaleName.ZH_CN;
    private MobileTheme theme = MobileTheme.forName(themeName);
    private LocalChatStrings strings = new LocalChatStrings(localeName);
    /**
     * Stays null when onCreate returns early for an unauthenticated user; saveSessionsSafely
     * checks for that.
     */
    private LocalChatRepository repository;
    private LocalChatScreen screen;
    private MobileUpdateManager updateManager;
    private Bitmap userAvatarBitmap;
    /**
     * Set once the login redirect is launched, so checks from both onCreate and onResume start it
     * only once.
     */
    private boolean redirectingToLogin;

    /**
     * Held as an id and looked up through findSession each time, so the selection survives
     * re-sorting of the list.
     */
    private String selectedSessionId;
    private boolean settingsExpanded;
    private boolean generating;
    /**
     * Incremented on every send, stop and destroy; each callback compares the token it captured
     * with this value and does nothing if it has moved on.
     */
    private long generationToken;
    /**
     * Time of the last save made while text was streaming, used to limit those saves to about one
     * per second.
     */
    private long lastPartialSaveAt;
    /**
     * True while a delayed render is queued, so a burst of deltas produces one redraw.
     */
    private boolean renderScheduled;
    /**
     * Session and assistant message of the request in flight; both are reset to empty strings by
     * finishGenerationState.
     */
    private String generationSessionId = "";
    private String generationMessageId = "";
    private LocalAgentClient.RequestHandle generationCall;
    private String notice = "";
    /**
     * Decoding the avatar and redrawing are posted to the main handler, so the bitmap and the view
     * are touched on the UI thread.
     */
    private final MobileUserProfileSession.Listener userProfileListener = avatarDataUrl -> mainHandler.post(() -> {
        userAvatarBitmap = MobileFormatters.decodeAvatarDataUrl(avatarDataUrl);
        render();
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When not signed in the activity is finishing, so repository, screen and updateManager
        // stay null; the later null checks allow for that.
        if (!ensureAuthenticated()) {
            return;
        }
        userAvatarBitmap = MobileFormatters.decodeAvatarDataUrl(MobileUserProfileSession.avatarDataUrl());
        loadAppearance();
        MobileWindowStyle.apply(this, theme);
        updateManager = new MobileUpdateManager(this, () -> theme, () -> localeName);

        repository = new LocalChatRepository(this);
        // Storage failures arrive as IllegalStateException; the catch keeps the default config and
        // any sessions already added, and shows a storage notice instead of crashing.
        try {
            config = repository.loadConfig();
            sessions.addAll(repository.loadSessions());
            recoverInterruptedSessions();
        } catch (IllegalStateException ignored) {
            notice = strings.text(LocalChatStrings.Key.SECURE_STORAGE_ERROR);
        }
        // Makes sure at least one session exists so there is always something to select; otherwise
        // the first loaded session, the newest by the repository's sort, is selected.
        if (sessions.isEmpty()) {
            createInitialChat();
        } else {
            selectedSessionId = sessions.get(0).id;
        }
        showScreen("");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The listener is registered only between onStart and onStop; the avatar is read again
        // here to pick up changes made while stopped.
        MobileUserProfileSession.addListener(userProfileListener);
        userAvatarBitmap = MobileFormatters.decodeAvatarDataUrl(MobileUserProfileSession.avatarDataUrl());
        render();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!ensureAuthenticated()) {
            return;
        }
        // updateManager is null when onCreate returned early for an unauthenticated user.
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
    protected void onStop() {
        MobileUserProfileSession.removeListener(userProfileListener);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Bumping the token turns any callback still queued on the handler into a no-op after
        // destruction.
        generationToken++;
        if (generationCall != null) {
            generationCall.cancel();
            generationCall = null;
        }
        client.close();
        if (updateManager != null) {
            updateManager.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; only when nothing was closed does it leave the
        // activity.
        if (screen != null && screen.closeDrawerIfOpen()) {
            return;
        }
        super.onBackPressed();
    }

    private boolean ensureAuthenticated() {
        if (MobileAuthSession.isAuthenticated()) {
            return true;
        }
        if (!redirectingToLogin) {
            redirectingToLogin = true;
            Intent loginIntent = new Intent(this, MainActivity.class);
            // CLEAR_TOP together with SINGLE_TOP returns to an existing MainActivity in the task
            // instead of stacking a new one on top.
            loginIntent.addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
            );
            startActivity(loginIntent);
        }
        finish();
        return false;
    }

    private void loadAppearance() {
        // Missing keys fall back to CLASSIC and ZH_CN; theme and strings are then rebuilt from the
        // loaded names.
        SharedPreferences prefs = getSharedPreferences(UI_PREFS, MODE_PRIVATE);
        themeName = MobileTheme.Name.fromPreference(
            prefs.getString(PREF_THEME, MobileTheme.Name.CLASSIC.preferenceValue)
        );
        localeName = MobileStrings.LocaleName.fromPreference(
            prefs.getString(PREF_LOCALE, MobileStrings.LocaleName.ZH_CN.preferenceValue)
        );
        theme = MobileTheme.forName(themeName);
        strings = new LocalChatStrings(localeName);
    }

    private void showScreen(String draftText) {
        // Builds a new screen from the current theme, locale and strings; it runs again on every
        // appearance change and replaces the previous content view.
        screen = new LocalChatScreen(this, new LocalChatScreen.Actions() {
            @Override
            public void createChat() {
                LocalChatActivity.this.createChat();
            }

            @Override
            public void selectChat(String sessionId) {
                LocalChatActivity.this.selectChat(sessionId);
            }

            @Override
            public void sendMessage() {
                LocalChatActivity.this.sendMessage();
            }

            @Override
            public void stopGeneration() {
                LocalChatActivity.this.stopGeneration();
            }

            @Override
            public void toggleSettings() {
                LocalChatActivity.this.toggleSettings();
            }

            @Override
            public void closeToRemote() {
                finish();
            }

            @Override
            public void saveConfig(String baseUrl, String apiKey, String defaultModel, String reasoningEffort) {
                LocalChatActivity.this.saveConfig(baseUrl, apiKey, defaultModel, reasoningEffort);
            }

            @Override
            public void clearApiKey() {
                LocalChatActivity.this.clearApiKey();
            }

            @Override
            public void changeTheme(MobileTheme.Name nextThemeName) {
                LocalChatActivity.this.changeTheme(nextThemeName);
            }

            @Override
            public void changeLocale(MobileStrings.LocaleName nextLocaleName) {
                LocalChatActivity.this.changeLocale(nextLocaleName);
            }

            @Override
            public void checkForUpdates() {
                updateManager.checkManually();
            }

            @Override
            public void deleteCurrentChat() {
                LocalChatActivity.this.deleteCurrentChat();
            }

            @Override
            public void deleteMessage(String messageId) {
                LocalChatActivity.this.deleteMessage(messageId);
            }
        }, theme, localeName, strings);

        setContentView(screen.createView());
        render();
        screen.setDraftText(draftText);
    }

    /**
     * Appends rather than inserts because the list is empty whenever this runs; unlike createChat
     * it does not render, since both callers render afterwards.
     */
    private void createInitialChat() {
        long now = System.currentTimeMillis();
        LocalChatSession session = new LocalChatSession(
            "local-session-" + UUID.randomUUID(),
            strings.text(LocalChatStrings.Key.NEW_CHAT),
            now,
            now
        );
        sessions.add(session);
        selectedSessionId = session.id;
        saveSessionsSafely();
    }

    private void createChat() {
        long now = System.currentTimeMillis();
        LocalChatSession session = new LocalChatSession(
            "local-session-" + UUID.randomUUID(),
            strings.text(LocalChatStrings.Key.NEW_CHAT),
            now,
            now
        );
        // Inserted at the front with the newest timestamps, so it stays first after render's sort.
        sessions.add(0, session);
        selectedSessionId = session.id;
        settingsExpanded = false;
        notice = "";
        saveSessionsSafely();
        render();
        screen.clearDraft();
    }

    private void selectChat(String sessionId) {
        // Ids that are not in the list are ignored.
        if (findSession(sessionId) == null) {
            return;
        }
        selectedSessionId = sessionId;
        settingsExpanded = false;
        notice = "";
        render();
    }

    private void deleteCurrentChat() {
        LocalChatSession session = selectedSession();
        if (session == null) {
            return;
        }
        new AlertDialog.Builder(this)
            .setMessage(strings.text(LocalChatStrings.Key.DELETE_CHAT_CONFIRM))
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                // A stream writing into the session being removed is stopped first, so the
                // generation state no longer refers to a deleted session.
                if (generating && session.id.equals(activeGenerationSessionId())) {
                    stopGeneration();
                }
                sessions.remove(session);
                if (sessions.isEmpty()) {
                    createInitialChat();
                } else {
                    // Falls back to the most recently updated remaining session, because the list
                    // is kept sorted newest-first.
                    selectedSessionId = sessions.get(0).id;
                }
                settingsExpanded = false;
                saveSessionsSafely();
                render();
            })
            .show();
    }

    private void deleteMessage(String messageId) {
        // Deleting is refused while a reply streams in any session, not only the one shown.
        if (generating) {
            return;
        }
        LocalChatSession session = selectedSession();
        if (session == null || !session.removeMessage(messageId)) {
            return;
        }
        // Updating updatedAt moves the session to the top on the next render and save.
        session.updatedAt = System.currentTimeMillis();
        saveSessionsSafely();
        render();
    }

    private String activeGenerationSessionId() {
        return generating ? generationSessionId : "";
    }

    private void sendMessage() {
        if (generating || screen == null) {
            return;
        }
        LocalChatSession session = selectedSession();
        String prompt = screen.draftText().trim();
        if (session == null || prompt.isEmpty()) {
            return;
        }
        // An invalid configuration opens the settings panel with a generic notice instead of
        // sending; the validation text itself is not shown.
        String validationError = config.validationError();
        if (!validationError.isEmpty()) {
            notice = strings.text(LocalChatStrings.Key.CONFIG_REQUIRED);
            settingsExpanded = true;
            render();
            return;
        }

        LocalChatMessage userMessage = LocalChatMessage.user(prompt);
        // The placeholder starts with empty content and status running, and it records the model
        // and reasoning effort used for this request.
        LocalChatMessage assistantMessage = LocalChatMessage.pendingAssistant(config);
        session.messages.add(userMessage);
        session.messages.add(assistantMessage);
        // Exactly two messages means this is the session's first exchange, so the title is taken
        // from the prompt; for example, a 40-character prompt becomes its first 24 characters plus
        // "...".
        if (session.messages.size() == 2) {
            session.title = titleFromPrompt(prompt);
        }
        session.updatedAt = System.currentTimeMillis();
        screen.clearDraft();

        generating = true;
        notice = strings.text(LocalChatStrings.Key.RUNNING);
        // The captured token, session id and message id tie every callback of this request to this
        // one send.
        long token = ++generationToken;
        String sessionId = session.id;
        String messageId = assistantMessage.id;
        generationSessionId = sessionId;
        generationMessageId = messageId;
        // Saved before the request starts so the pending exchange persists; if the process dies
        // mid-stream, recoverInterruptedSessions marks the running message cancelled at the next
        // launch.
        saveSessionsSafely();
        render();
        screen.scrollMessagesToBottom();

        generationCall = client.stream(
            config,
            sessionId,
            new ArrayList<>(session.messages),
            new LocalAgentClient.Listener() {
                @Override
                public void onDelta(String text) {
                    // The callbacks only post to the main handler; all state changes happen in the
                    // methods they call.
                    mainHandler.post(() -> appendDelta(token, sessionId, messageId, text));
                }

                @Override
                public void onComplete() {
                    mainHandler.post(() -> completeGeneration(token, sessionId, messageId));
                }

                @Override
                public void onError(String message) {
                    mainHandler.post(() -> failGeneration(token, sessionId, messageId, message));
                }
            }
        );
    }

    private void appendDelta(long token, String sessionId, String messageId, String text) {
        // Drops chunks from a stale token, chunks that arrive after the generation has finished,
        // and null or empty chunks.
        if (token != generationToken || !generating || text == null || text.isEmpty()) {
            return;
        }
        LocalChatMessage message = findMessage(sessionId, messageId);
        LocalChatSession session = findSession(sessionId);
        if (message == null || session == null) {
            return;
        }
        message.content += text;
        session.updatedAt = System.currentTimeMillis();
        long now = System.currentTimeMillis();
        // Limits disk writes to about one per second of streaming: with the last save at 0 ms,
        // deltas at 400 and 1,100 ms save only at 1,100. The final text is saved on completion,
        // failure or stop.
        if (now - lastPartialSaveAt >= 1_000) {
            lastPartialSaveAt = now;
            saveSessionsSafely();
        }
        // Redraws are coalesced through scheduleRender instead of one render per chunk.
        scheduleRender();
    }

    private void completeGeneration(long token, String sessionId, String messageId) {
        if (token != generationToken || !generating) {
            return;
        }
        LocalChatMessage message = findMessage(sessionId, messageId);
        LocalChatSession session = findSession(sessionId);
        if (message == null || session == null) {
            // If the session or message was removed in the meantime, only the generation state is
            // reset.
            finishGenerationState();
            return;
        }
        // A stream that ends with no visible text is recorded as failed rather than completed.
        if (message.content.trim().isEmpty()) {
            message.content = strings.text(LocalChatStrings.Key.RESPONSE_EMPTY);
            message.status = "failed";
            notice = strings.text(LocalChatStrings.Key.RESPONSE_EMPTY);
        } else {
            message.status = "completed";
            notice = "";
        }
        session.updatedAt = System.currentTimeMillis();
        finishGenerationState();
        saveSessionsSafely();
        render();
        screen.scrollMessagesToBottom();
    }

    private void failGeneration(long token, String sessionId, String messageId, String error) {
        if (token != generationToken || !generating) {
            return;
        }
        LocalChatMessage message = findMessage(sessionId, messageId);
        LocalChatSession session = findSession(sessionId);
        // A null error becomes empty; an error " timeout " gives the REQUEST_FAILED text followed
        // by ": timeout".
        String cleanError = error == null ? "" : error.trim();
        if (message != null) {
            // Text already streamed is kept; the failure label replaces only an empty reply.
            if (message.content.trim().isEmpty()) {
                message.content = strings.text(LocalChatStrings.Key.REQUEST_FAILED)
                    + (cleanError.isEmpty() ? "" : ": " + cleanError);
            }
            message.status = "failed";
        }
        if (session != null) {
            session.updatedAt = System.currentTimeMillis();
        }
        notice = strings.text(LocalChatStrings.Key.REQUEST_FAILED);
        finishGenerationState();
        saveSessionsSafely();
        render();
    }

    private void stopGeneration() {
        if (!generating) {
            return;
        }
        // The token is bumped before cancelling, so any delta or completion already posted is
        // ignored even if delivery does not stop at once.
        generationToken++;
        if (generationCall != null) {
            generationCall.cancel();
        }
        LocalChatSession session = findSession(generationSessionId);
        LocalChatMessage message = findMessage(generationSessionId, generationMessageId);
        // Only a message that is still running is relabelled; one that already finished keeps its
        // status.
        if (message != null && "running".equals(message.status)) {
            message.status = "cancelled";
            if (message.content.trim().isEmpty()) {
                message.content = strings.text(LocalChatStrings.Key.CANCELLED);
            }
            session.updatedAt = System.currentTimeMillis();
        }
        notice = strings.text(LocalChatStrings.Key.CANCELLED);
        finishGenerationState();
        saveSessionsSafely();
        render();
    }

    private void finishGenerationState() {
        generating = false;
        generationCall = null;
        generationSessionId = "";
        generationMessageId = "";
        // Clears the flag so the next request can schedule renders; a render already posted still
        // runs once.
        renderScheduled = false;
    }

    private void scheduleRender() {
        if (renderScheduled) {
            return;
        }
        renderScheduled = true;
        // Renders at most once per 50 ms while deltas arrive and keeps the view scrolled to the
        // newest text.
        mainHandler.postDelayed(() -> {
            renderScheduled = false;
            render();
            if (screen != null) {
                screen.scrollMessagesToBottom();
            }
        }, 50);
    }

    private void saveConfig(String baseUrl, String apiKeyInput, String model, String reasoningEffort) {
        // A blank key field keeps the stored key, so other settings can be edited without retyping
        // it; clearApiKey is the path that removes it.
        String nextApiKey = (apiKeyInput == null || apiKeyInput.trim().isEmpty())
            ? config.apiKey
            : apiKeyInput.trim();
        LocalAgentConfig nextConfig = config.withValues(baseUrl, nextApiKey, model, reasoningEffort);
        try {
            repository.saveConfig(nextConfig);
            // The in-memory config changes only after a successful save, so memory and storage
            // stay in step.
            config = nextConfig;
            notice = strings.text(LocalChatStrings.Key.CONFIG_SAVED);
            settingsExpanded = false;
        } catch (IllegalStateException ignored) {
            notice = strings.text(LocalChatStrings.Key.SECURE_STORAGE_ERROR);
        }
        render();
    }

    private void clearApiKey() {
        LocalAgentConfig nextConfig = config.withoutApiKey();
        try {
            repository.saveConfig(nextConfig);
            config = nextConfig;
            notice = strings.text(LocalChatStrings.Key.CONFIG_SAVED);
        } catch (IllegalStateException ignored) {
            notice = strings.text(LocalChatStrings.Key.SECURE_STORAGE_ERROR);
        }
        render();
    }

    private void toggleSettings() {
        settingsExpanded = !settingsExpanded;
        render();
    }

    private void changeTheme(MobileTheme.Name nextThemeName) {
        if (nextThemeName == themeName) {
            return;
        }
        // The draft is read before showScreen replaces the view that holds it, then passed to the
        // new screen.
        String draft = screen == null ? "" : screen.draftText();
        themeName = nextThemeName;
        theme = MobileTheme.forName(themeName);
        saveAppearance();
        MobileWindowStyle.apply(this, theme);
        showScreen(draft);
    }

    private void changeLocale(MobileStrings.LocaleName nextLocaleName) {
        if (nextLocaleName == localeName) {
            return;
        }
        String draft = screen == null ? "" : screen.draftText();
        localeName = nextLocaleName;
        // Window styling is not reapplied here because MobileWindowStyle.apply takes only the
        // theme.
        strings = new LocalChatStrings(localeName);
        saveAppearance();
        showScreen(draft);
    }

    private void saveAppearance() {
        // Theme and locale are always written together, and apply commits them without blocking.
        getSharedPreferences(UI_PREFS, MODE_PRIVATE)
            .edit()
            .putString(PREF_THEME, themeName.preferenceValue)
            .putString(PREF_LOCALE, localeName.preferenceValue)
            .apply();
    }

    private void render() {
        // The sort keeps the list newest-first for the drawer and for the index-0 fallbacks in
        // onCreate and deleteCurrentChat.
        sessions.sort(Comparator.comparingLong((LocalChatSession session) -> session.updatedAt).reversed());
        if (screen != null) {
            screen.render(sessions, selectedSessionId, config, userAvatarBitmap, generating, settingsExpanded, notice);
        }
    }

    private void saveSessionsSafely() {
        // Does nothing before the repository exists; a storage failure becomes a notice rather
        // than an exception, and the sessions in memory stay as they are.
        if (repository == null) {
            return;
        }
        try {
            repository.saveSessions(sessions);
        } catch (IllegalStateException ignored) {
            notice = strings.text(LocalChatStrings.Key.SECURE_STORAGE_ERROR);
        }
    }

    /**
     * A message still marked running at load time belongs to a request that ended with an earlier
     * process, so it is marked cancelled; the list is saved only if something changed.
     */
    private void recoverInterruptedSessions() {
        boolean recovered = false;
        for (LocalChatSession session : sessions) {
            for (LocalChatMessage message : session.messages) {
                if ("running".equals(message.status)) {
                    message.status = "cancelled";
                    if (message.content.trim().isEmpty()) {
                        message.content = strings.text(LocalChatStrings.Key.CANCELLED);
                    }
                    recovered = true;
                }
            }
        }
        if (recovered) {
            saveSessionsSafely();
        }
    }

    private LocalChatSession selectedSession() {
        return findSession(selectedSessionId);
    }

    private LocalChatSession findSession(String sessionId) {
        if (sessionId == null) {
            return null;
        }
        for (LocalChatSession session : sessions) {
            if (sessionId.equals(session.id)) {
                return session;
            }
        }
        return null;
    }

    private LocalChatMessage findMessage(String sessionId, String messageId) {
        // Returns null when either the session or the message is missing.
        LocalChatSession session = findSession(sessionId);
        if (session == null) {
            return null;
        }
        for (LocalChatMessage message : session.messages) {
            if (messageId.equals(message.id)) {
                return message;
            }
        }
        return null;
    }

    private String titleFromPrompt(String prompt) {
        // Turns each run of whitespace, newlines included, into one space before truncating; for
        // example, "fix\n\n  the build" becomes "fix the build".
        String compact = prompt.replaceAll("\\s+", " ").trim();
        // Only titles longer than 24 characters are cut and get "..." appended; a title of exactly
        // 24 characters is unchanged.
        if (compact.length() > 24) {
            return compact.substring(0, 24) + "...";
        }
        return compact;
    }
}
