/*
 * Runs the remote workspace screen end to end against the broker and its data file. It covers
 * sign-in failures and a later server error, browsing, sending and stopping commands, moving a
 * command into a desktop session, new sessions, hiding a message on the phone, and sign-out. Two
 * unit tests check MobileMessagePresentation's status and title rules and
 * MobileRemoteCommandTracker's mapping between command ids and sessions.
 */
package com.callatia.remoteagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.callatia.remoteagent.stubs.BrokerStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class RemoteWorkspacesTest extends AppHarness {
    private static final String OPEN_NAV = "Open workspace and session navigation";

    @Test
    public void signInFailuresShowTheirStatus() throws Exception {
        phone.launch();
        // Each attempt fixes one more input: an empty URL, an unparsable URL, an unreachable
        // address, then the broker with a wrong password.
        phone.type("broker.example", "");
        phone.tap("Sign in and connect");
        await("Enter a Broker URL");
        phone.type("broker.example", "not a broker url");
        phone.tap("Sign in and connect");
        await("Invalid Broker URL");
        phone.type("broker.example", "ws://127.0.0.1:1/ws");
        phone.tap("Sign in and connect");
        await("Connection failed");
        phone.type("broker.example", broker.url());
        phone.type("Enter password", "wrong");
        phone.tap("Sign in and connect");
        await("Authentication failed");
        // Failed sign-ins stay on the login screen.
        assertTrue(phone.top() instanceof MainActivity);

        // After sign-in a broker error is a server error; the connection stays up.
        logIn();
        // The broker's error shows as Server error, yet a refresh still returns the workspace
        // list, so the connection was kept.
        broker.reportError("Desktop agent crashed");
        await("Server error");
        assertTrue(phone.tap("Open workspace and session navigation"));
        assertTrue(phone.tap("Refresh workspaces"));
        await("2 online workspaces");
    }

    @Test
    public void browsingOpensWorkspacesSessionsMessagesAndSyncsTheAvatar() throws Exception {
        signIn();
        await("Two tasks are open");
        assertTrue(phone.tap(OPEN_NAV));
        assertTrue(phone.tap("Lab"));
        await("Benchmark notes");
        assertTrue(phone.screen().contains("List the benchmark results"));
        // The profile's avatar replaces the initials of the user's own messages.
        View userAvatar = null;
        for (FrameLayout frame : views(FrameLayout.class)) {
            if ("You".contentEquals(String.valueOf(frame.getContentDescription()))) userAvatar = frame;
        }
        assertTrue(((FrameLayout) userAvatar).getChildAt(0) instanceof ImageView);
        assertTrue(phone.tap("Refresh workspaces"));
        await("2 online workspaces");
    }

    @Test
    public void commandRunsToTheDesktopsReply() throws Exception {
        signIn();
        phone.type("Send a command", "list the files");
        assertTrue(phone.tap("Send"));
        // Stop replaces Send while the command runs; Send comes back once the reply arrives.
        assertTrue(phone.screen().contains("Stop"));
        await("Ran \"list the files\" on Studio-PC: 3 words");
        assertTrue(phone.screen().contains("Send"));
    }

    @Test
    public void stopCancelsTheRunningCommand() throws Exception {
        signIn();
        phone.type("Send a command", "long job");
        phone.tap("Send");
        assertTrue(phone.tap("Stop"));
        await("The desktop command was stopped.");
        assertTrue(phone.screen().contains("Cancelled"));
        // Waits past the broker's reply delay plus a margin, so a reply that would have come has
        // had time to show.
        phone.waitFor(BrokerStandIn.REPLY_DELAY_MS + 300);
        assertFalse(phone.screen().contains("Ran \"long job\""));
        // The desktop keeps the session cancelled: a refresh does not bring it back to running.
        phone.tap(OPEN_NAV);
        phone.tap("Refresh workspaces");
        phone.waitFor(500);
        assertTrue(phone.screen().contains("Cancelled"));
        assertFalse(phone.screen().contains("Running"));
    }

    @Test
    public void commandToAnotherWorkspaceWaitsForItAndMovesToTheDesktopSession() throws Exception {
        signIn();
        phone.tap(OPEN_NAV);
        phone.tap("Lab");
        phone.tap("Benchmark notes");
        phone.type("Send a command", "prepare lab");
        // Clicked without letting time pass: the overlay shows from the moment the command goes.
        for (Button button : views(Button.class)) {
            // Clicks every button labelled Send.
            if ("Send".contentEquals(button.getText())) button.performClick();
        }
        assertTrue(phone.screen().contains("Waiting for Lab to become ready on the desktop."));
        await("Ran \"prepare lab\" on Lab-Laptop");
        assertFalse(phone.screen().contains("Waiting for Lab to become ready"));
        // The desktop put the command in a new session, which is now the selected one.
        assertTrue(phone.screen().startsWith("prepare lab\nLab"));
        phone.tap(OPEN_NAV);
        assertTrue(phone.screen().contains("Benchmark notes"));
    }

    @Test
    public void sessionPickedUnderAnotherExpandedWorkspaceSelectsItsWorkspace() throws Exception {
        signIn();
        phone.tap(OPEN_NAV);
        phone.tap("Lab");
        await("Benchmark notes");
        // Tapping Studio expands it while Lab's sessions stay listed; picking a Lab session
        // switches the header to Lab.
        assertTrue(phone.tap("Studio"));
        assertTrue(phone.screen().contains("Benchmark notes"));
        assertTrue(phone.tap("Benchmark notes"));
        assertTrue(phone.screen().contains("Lab · Lab-Laptop"));
        phone.type("Send a command", "check lab");
        phone.tap("Send");
        await("Ran \"check lab\" on Lab-Laptop");
    }

    @Test
    public void newSessionJoinsTheSelectedWorkspace() throws Exception {
        signIn();
        phone.tap(OPEN_NAV);
        assertTrue(phone.tap("New session"));
        // The new session appears first, under the selected Studio workspace.
        assertTrue(phone.screen().startsWith("New session\nStudio"));
        assertTrue(phone.screen().contains("A new session was created."));
    }

    @Test
    public void deletedMessageStaysHiddenAfterRefreshAndRestart() throws Exception {
        signIn();
        await("Summarise the open release tasks");
        assertTrue(phone.hold("Summarise the open release tasks"));
        assertTrue(phone.tap("Delete"));
        // The first Delete opens this confirmation, which limits removal to this phone; the second
        // Delete confirms it.
        assertTrue(phone.screen().contains("Remove this message from this phone?"));
        assertTrue(phone.tap("Delete"));
        assertFalse(phone.screen().contains("Summarise the open release tasks"));
        phone.tap(OPEN_NAV);
        phone.tap("Refresh workspaces");
        phone.waitFor(500);
        assertFalse(phone.screen().contains("Summarise the open release tasks"));

        // After the restart and a new sign-in the message stays hidden, so the deletion was stored
        // on the phone.
        phone.restart();
        logIn();
        await("Two tasks are open");
        assertFalse(phone.screen().contains("Summarise the open release tasks"));
    }

    @Test
    public void logoutClosesTheSocketAndReturnsToTheLoginForm() throws Exception {
        signIn();
        // The old socket's close, answered after the next sign-in, leaves the new connection alone.
        broker.delayNextCloseReply(1000);
        phone.tap(OPEN_NAV);
        assertTrue(phone.tap("Sign out"));
        assertTrue(phone.screen().contains("Sign in and connect"));
        assertTrue(phone.screen().contains("Not connected"));
        logIn();
        phone.waitFor(1500);
        assertTrue(phone.screen().contains("Signed in"));
    }

    @Test
    public void commandStatusRules() {
        // cancelled is terminal; cancelling is not terminal but counts as waiting.
        assertTrue(MobileMessagePresentation.isTerminalCommandStatus("cancelled"));
        assertFalse(MobileMessagePresentation.isTerminalCommandStatus("cancelling"));
        assertTrue(MobileMessagePresentation.isWaitingStatus("cancelling"));
        assertFalse(MobileMessagePresentation.isWaitingStatus("completed"));
        // Statuses with a blank body map to body keys, and " " counts as blank. completed with
        // text has no key and returns the body trimmed.
        assertEquals("desktop_running", MobileMessagePresentation.commandStatusBodyKey("accepted", ""));
        assertEquals("desktop_failed", MobileMessagePresentation.commandStatusBodyKey("rejected", " "));
        assertNull(MobileMessagePresentation.commandStatusBodyKey("completed", "the reply"));
        assertEquals("the reply", MobileMessagePresentation.commandStatusBody("completed", " the reply "));
        // A session with no messages is "empty", and one with any message is "synced".
        assertEquals("empty", MobileMessagePresentation.sessionStatusLabel("", new JSONArray()));
        assertEquals("synced", MobileMessagePresentation.sessionStatusLabel("", new JSONArray().put(new JSONObject())));
        // Runs of spaces and the newline become single spaces, then the title is cut to 24
        // characters ("Release plan for the nex") plus "...".
        assertEquals("Release plan for the nex...", MobileMessagePresentation.titleFromCommand("Release  plan for the\nnext sprint"));
    }

    @Test
    public void trackerRoutesStatusesToTheSessionHoldingTheCommand() {
        MobileRemoteCommandTracker tracker = new MobileRemoteCommandTracker();
        tracker.start("cmd-1", "phone-session");
        tracker.rebind("cmd-1", "desktop-session");
        // Rebinding an unknown id changes nothing, so its sessionId stays null.
        tracker.rebind("cmd-unknown", "desktop-session");
        assertEquals("desktop-session", tracker.sessionId("cmd-1"));
        assertEquals("cmd-1", tracker.requestId("desktop-session"));
        assertNull(tracker.requestId("phone-session"));
        assertNull(tracker.sessionId("cmd-unknown"));
        // finish drops the mapping, so the session no longer reports a command.
        tracker.finish("cmd-1");
        assertNull(tracker.requestId("desktop-session"));
    }
}
