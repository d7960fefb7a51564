/*
 * Checks the desktop model configuration both through the settings screen against the broker and
 * directly on RemoteModelConfigCoordinator. The coordinator test wires in a lambda sender, an
 * inline executor and a change counter. It walks through a request, a state reply, error codes
 * that become notices, a plain error matched to the pending request by requestId, and a send that
 * fails.
 */
package com.callatia.remoteagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class DesktopModelSettingsTest extends AppHarness {
    @Test
    public void syncPickAModelAndChangeTheEffortOnTheDesktop() throws Exception {
        signIn();
        phone.tap("Open workspace and session navigation");
        assertTrue(phone.tap("Open settings"));
        await("Anthropic · Claude Sonnet 4");

        // Tapping the current model's label opens the choice list; tapping another entry sends the
        // change, which both the notice and the broker's stored config must show.
        assertTrue(phone.tap("Anthropic · Claude Sonnet 4"));
        assertTrue(phone.tap("OpenAI · GPT-5"));
        await("Desktop model configuration updated");
        assertTrue(phone.screen().contains("OpenAI · GPT-5"));
        assertEquals("gpt-5", broker.modelConfig("ws-studio").getString("selectedModelId"));

        assertTrue(phone.tap("minimal"));
        // The effort change reaches the broker asynchronously, so the revision is read only once
        // the broker holds "minimal".
        phone.waitUntil(() -> "minimal".equals(broker.modelConfig("ws-studio").optString("reasoningEffort")), TIMEOUT_MS);
        assertEquals("3", broker.modelConfig("ws-studio").getString("revision"));
    }

    @Test
    public void syncWithoutAConnectionSaysNotConnected() throws Exception {
        signIn();
        broker.close();
        // Either status text is accepted after the broker closes.
        await("Disconnected", "Connection failed");
        phone.tap("Open workspace and session navigation");
        phone.tap("Open settings");
        await("Not connected");
    }

    @Test
    public void repliesUpdateTheStateAndRefusalsGiveTheirNotices() throws Exception {
        List<JSONObject> sent = new ArrayList<>();
        boolean[] connected = { true };
        int[] changes = { 0 };
        // ArrayList.add always returns true, so the sender reports success exactly while
        // connected[0] is true. Runnable::run runs callbacks inline, so each call's effect is
        // visible on the next line.
        RemoteModelConfigCoordinator coordinator = new RemoteModelConfigCoordinator(
                message -> sent.add(message) && connected[0], Runnable::run, () -> changes[0]++);

        // An empty workspace id gives NOTICE_NO_WORKSPACE and nothing is sent.
        coordinator.request("");
        assertEquals(RemoteModelConfigCoordinator.NOTICE_NO_WORKSPACE, coordinator.notice());
        assertTrue(sent.isEmpty());

        coordinator.request("ws-1");
        assertTrue(coordinator.isLoading());
        JSONObject config = new JSONObject("{\"selectedProviderId\":\"p\",\"selectedModelId\":\"m\",\"reasoningEffort\":\"low\","
                + "\"revision\":\"4\",\"providers\":[{\"id\":\"p\",\"name\":\"P\",\"models\":[{\"id\":\"m\",\"name\":\"M\",\"reasoningOptions\":[\"low\"]}]}]}");
        assertTrue(coordinator.handleMessage(new JSONObject().put("type", "desktop.model_config.state")
                .put("workspaceId", "ws-1").put("config", config)));
        assertFalse(coordinator.isLoading());
        assertEquals("P · M", coordinator.stateFor("ws-1").selectedModel().label());
        assertEquals("4", coordinator.stateFor("ws-1").revision);

        // The update carries revision "3" though the state holds "4"; the revision_conflict reply
        // then maps to NOTICE_STALE.
        coordinator.update("ws-1", "p", "m", "high", "3");
        assertEquals("3", sent.get(sent.size() - 1).getString("revision"));
        coordinator.handleMessage(new JSONObject().put("type", "desktop.model_config.error").put("workspaceId", "ws-1").put("code", "revision_conflict"));
        assertEquals(RemoteModelConfigCoordinator.NOTICE_STALE, coordinator.notice());
        // An error for a workspace other than ws-1 still replaces the notice, with
        // workspace_offline mapped to NOTICE_OFFLINE.
        coordinator.handleMessage(new JSONObject().put("type", "desktop.model_config.error").put("workspaceId", "ws-2").put("code", "workspace_offline"));
        assertEquals(RemoteModelConfigCoordinator.NOTICE_OFFLINE, coordinator.notice());

        // A broker that rejects the type answers the pending request with a plain error.
        coordinator.request("ws-1");
        String requestId = sent.get(sent.size() - 1).getString("requestId");
        // A plain error is claimed only when its requestId matches the pending request; otherwise
        // handleMessage returns false.
        assertFalse(coordinator.handleMessage(new JSONObject().put("type", "error").put("requestId", "other")));
        assertTrue(coordinator.handleMessage(new JSONObject().put("type", "error").put("requestId", requestId)));
        assertEquals(RemoteModelConfigCoordinator.NOTICE_UNSUPPORTED, coordinator.notice());

        // The sender now returns false, so the request ends at NOTICE_NOT_CONNECTED without being
        // left loading. ws-2 never received a state reply, so its state is null.
        connected[0] = false;
        coordinator.request("ws-1");
        assertEquals(RemoteModelConfigCoordinator.NOTICE_NOT_CONNECTED, coordinator.notice());
        assertFalse(coordinator.isLoading());
        assertNull(coordinator.stateFor("ws-2"));
        assertTrue(changes[0] > 0);
    }
}
