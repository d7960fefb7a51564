package com.callatia.remoteagent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One workspace's desktop model configuration as the desktop last reported it. The revision is
 * sent back with every change so the desktop can refuse one made against an older state.
 */
final class RemoteModelConfigState {
    final String selectedProviderId;
    final String selectedModelId;
    final String reasoningEffort;
    final String revision;
    private final List<RemoteModelOption> models;

    private RemoteModelConfigState(String selectedProviderId, String selectedModelId, String reasoningEffort, String revision, List<RemoteModelOption> models) {
        this.selectedProviderId = selectedProviderId;
        this.selectedModelId = selectedModelId;
        this.reasoningEffort = reasoningEffort;
        this.revision = revision;
        this.models = models;
    }

    /**
     * Reads {selectedProviderId, selectedModelId, reasoningEffort, revision, providers: [{id,
     * name, models: [{id, name, reasoningOptions}]}]}. Models without an id are skipped.
     */
    static RemoteModelConfigState fromJson(JSONObject config) {
        List<RemoteModelOption> models = new ArrayList<>();
        JSONArray providers = config.optJSONArray("providers");
        for (int p = 0; providers != null && p < providers.length(); p++) {
            JSONObject provider = providers.optJSONObject(p);
            JSONArray providerModels = provider == null ? null : provider.optJSONArray("models");
            for (int m = 0; providerModels != null && m < providerModels.length(); m++) {
                JSONObject model = providerModels.optJSONObject(m);
                if (model == null || model.optString("id", "").isEmpty()) {
                    continue;
                }
                List<String> efforts = new ArrayList<>();
                JSONArray options = model.optJSONArray("reasoningOptions");
                for (int e = 0; options != null && e < options.length(); e++) {
                    efforts.add(options.optString(e));
                }
                models.add(new RemoteModelOption(
                        provider.optString("id", ""),
                        provider.optString("name", ""),
                        model.optString("id"),
                        model.optString("name", ""),
                        Collections.unmodifiableList(efforts)));
            }
        }
        return new RemoteModelConfigState(
                config.optString("selectedProviderId", ""),
                config.optString("selectedModelId", ""),
                config.optString("reasoningEffort", ""),
                config.optString("revision", ""),
                Collections.unmodifiableList(models));
    }

    List<RemoteModelOption> allModels() {
        return models;
    }

    /** Null when the selected provider and model are not among the listed models. */
    RemoteModelOption selectedModel() {
        for (RemoteModelOption model : models) {
            if (model.providerId.equals(selectedProviderId) && model.id.equals(selectedModelId)) {
                return model;
            }
        }
        return null;
    }
}
