/*
 * Drives LocalChatActivity, the phone-side chat opened from the workspace drawer, against the
 * model API. The helpers share one path: openChat signs in and opens the chat, saveSettings fills
 * base URL and key and goes back, and send types and sends a prompt. The tests cover streaming and
 * stopping a reply, refused and failing settings, and creating, switching and deleting
 * conversations. They also check that chats and settings survive a restart, that the key never
 * appears as plain text, how a missing keystore is reported, and that drafts survive theme and
 * language switches.
 */
package com.callatia.remoteagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.callatia.remoteagent.stubs.AndroidKeyStoreStandIn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Security;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LocalChatTest extends AppHarness {
    /**
     * Content description of the chat's own drawer button, as distinct from the workspace drawer.
     */
    private static final String NAV = "Open conversation navigation";

    /** Signs in, opens the mobile chat from the drawer and points it at the model API stand-in. */
    private void openChat() throws Exception {
        signIn();
        phone.tap("Open workspace and session navigation");
        assertTrue(phone.tap("Open mobile chat"));
        assertTrue(phone.top() instanceof LocalChatActivity);
    }

    private void saveSettings(String baseUrl, String apiKey) {
        phone.tap(NAV);
        assertTrue(phone.tap("Settings"));
        // Fields are found by their hint text.
        assertTrue(phone.type("api.openai.com", baseUrl));
        // An empty key keeps any stored key, as the hint says; this call's result is not asserted.
        phone.type("Leave blank to keep the stored key", apiKey);
        assertTrue(phone.tap("Save model settings"));
        // Returns from settings to the chat so that send finds the input.
        phone.back();
    }

    private void send(String prompt) {
        assertTrue(phone.type("Ask anything...", prompt));
        assertTrue(phone.tap("Send"));
    }

    @Test
    public void promptStreamsItsReplyAndBackReturnsToTheWorkspaces() throws Exception {
        openChat();
        saveSettings(modelApi.baseUrl(), "");
        send("hello model");
        // Checked right after Send, before the reply arrives, so the in-progress state must be on
        // screen.
        assertTrue(phone.screen().contains("Generating"));
        await("You said: hello model");
        // The Send button coming back marks the end of the stream.
        phone.waitUntil(() -> phone.screen().contains("Send"), TIMEOUT_MS);

        phone.tap(NAV);
        assertTrue(phone.tap("Remote workspaces"));
        assertTrue(phone.top() instanceof MainActivity);
        assertTrue(phone.screen().contains("Studio · Studio-PC"));
    }

    @Test
    public void stopEndsTheRunningReply() throws Exception {
        openChat();
        saveSettings(modelApi.baseUrl(), "");
        // A long prompt gives a reply that is still streaming when Stop is tapped.
        send("one two three four five six seven eight nine ten eleven twelve");
        phone.waitUntil(() -> phone.screen().contains("You said"), TIMEOUT_MS);
        assertTrue(phone.tap("Stop"));
        assertTrue(phone.screen().contains("Stopped"));
        phone.waitFor(1500);
        // After the pause, the reply's last words directly followed by the input hint must not
        // show, which means streaming did not go on after Stop.
        assertFalse(phone.screen().contains("eleven twelve\n[Ask"));
    }

    @Test
    public void invalidConfigurationIsRefusedAndFailuresAreShown() throws Exception {
        openChat();
        // An API key may only go to an HTTPS endpoint.
        saveSettings(modelApi.baseUrl(), "sk-test");
        send("hello");
        assertTrue(phone.screen().contains("Configure a model before sending a message."));
        assertTrue(phone.screen().contains("Save model settings"));

        phone.tap("Clear key");
        // The URL field is now found by the address it holds; the new address is expected to fail
        // to connect.
        assertTrue(phone.type(modelApi.baseUrl(), "http://127.0.0.1:1/v1"));
        phone.tap("Save model settings");
        phone.back();
        send("hello again");
        await("Model request failed: Failed to connect");
    }

    @Test
    public void conversationsAreCreatedSwitchedAndDeleted() throws Exception {
        openChat();
        saveSettings(modelApi.baseUrl(), "");
        send("first chat");
        await("You said: first chat");
        phone.waitUntil(() -> phone.screen().contains("Send"), TIMEOUT_MS);
        phone.tap(NAV);
        assertTrue(phone.tap("New chat"));
        assertTrue(phone.screen().contains("Your mobile assistant"));
        phone.tap(NAV);
        assertTrue(phone.tap("first chat"));
        assertTrue(phone.screen().contains("You said: first chat"));

        // Long-press opens the message menu; the first Delete picks the action and the second
        // confirms it.
        assertTrue(phone.hold("You said: first chat"));
        phone.tap("Delete");
        assertTrue(phone.tap("Delete"));
        assertFalse(phone.screen().contains("You said: first chat"));

        phone.tap(NAV);
        phone.tap("Settings");
        // This deletes the whole current conversation, so its title leaves the drawer list.
        assertTrue(phone.tap("Delete conversation"));
        assertTrue(phone.screen().contains("Delete the current mobile conversation?"));
        assertTrue(phone.tap("OK"));
        assertFalse(phone.screen().contains("first chat"));
    }

    @Test
    public void chatsAndSettingsAreKeptEncryptedAndRestored() throws Exception {
        openChat();
        // An https URL with a key is saved first; the URL is then switched and the key cleared, so
        // replies come from the model API without a key.
        saveSettings("https://models.invalid/v1", "sk-secret-key");
        phone.tap(NAV);
        phone.tap("Settings");
        assertTrue(phone.type("models.invalid", modelApi.baseUrl()));
        assertTrue(phone.tap("Clear key"));
        phone.tap("Save model settings");
        phone.back();
        send("remember me");
        await("You said: remember me");
        phone.waitUntil(() -> phone.screen().contains("Send"), TIMEOUT_MS);
        // A reply cut off by the end of the process reads as stopped next time.
        send("cut off in the middle of a long reply with many words");
        phone.waitUntil(() -> phone.screen().contains("You said: cut"), TIMEOUT_MS);

        phone.restart();
        logIn();
        phone.tap("Open workspace and session navigation");
        phone.tap("Open mobile chat");
        String screen = phone.screen();
        assertTrue(screen.contains("You said: remember me"));
        assertTrue(screen.contains("Stopped"));
        phone.tap(NAV);
        phone.tap("Settings");
        // The base URL is restored, and the cleared key stays cleared.
        assertTrue(phone.screen().contains(modelApi.baseUrl()));
        assertFalse(phone.screen().contains("API key configured"));
    }

    @Test
    public void storedApiKeyIsNotPlainTextAndAFailingKeyStoreIsReported() throws Exception {
        openChat();
        saveSettings("https://models.invalid/v1", "sk-secret-key");
        phone.tap(NAV);
        phone.tap("Settings");
        assertTrue(phone.screen().contains("API key configured"));
        // The parent of the files folder is the app's data directory. ISO-8859-1 maps each byte to
        // one char, so a plain-text key in any file would show up as a substring.
        File data = RuntimeEnvironment.getApplication().getFilesDir().getParentFile();
        for (File file : Files.walk(data.toPath()).map(path -> path.toFile()).filter(File::isFile).toArray(File[]::new)) {
            assertFalse(file.toString(), new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1).contains("sk-secret-key"));
        }

        // Removing the provider makes secure storage fail when the chat is reopened; finally
        // installs it again so later tests have it.
        Security.removeProvider("AndroidKeyStore");
        try {
            phone.back();
            phone.tap(NAV);
            phone.tap("Remote workspaces");
            phone.tap("Open workspace and session navigation");
            phone.tap("Open mobile chat");
            assertTrue(phone.screen().contains("Secure local storage is unavailable"));
        } finally {
            AndroidKeyStoreStandIn.install();
        }
    }

    @Test
    public void themeAndLanguageSwitchesKeepTheDraftOnBothScreens() throws Exception {
        signIn();
        phone.type("Send a command", "draft command");
        phone.tap("Open workspace and session navigation");
        phone.tap("Open settings");
        assertTrue(phone.tap("Deep"));
        // The screen is built anew in the new theme; its settings stay open in the drawer.
        phone.tap("Open workspace and session navigation");
        // The draft must survive the switch to Chinese; the next taps use the Chinese labels of
        // the same controls.
        assertTrue(phone.tap("中文"));
        assertTrue(phone.screen().contains("draft command"));
        assertEquals("deep", prefs().getString("theme", ""));

        phone.tap("展开工作区与会话导航");
        assertTrue(phone.tap("进入移动对话"));
        phone.type("输入您的问题", "draft prompt");
        phone.tap("展开会话导航");
        assertTrue(phone.tap("设置"));
        // Back to English, then the Warm theme inside the chat; the draft prompt must survive both
        // switches.
        assertTrue(phone.tap("English"));
        phone.tap(NAV);
        assertTrue(phone.tap("Warm"));
        assertTrue(phone.screen().contains("draft prompt"));
        assertTrue(phone.screen().contains("Ask anything..."));

        // After the restart the login form shows and the chosen theme is still saved.
        phone.restart();
        assertTrue(phone.screen().contains("Sign in and connect"));
        assertEquals("warm", prefs().getString("theme", ""));
    }
}
