package com.callatia.remoteagent;

import java.util.List;

/** One model of one desktop provider, with the reasoning efforts it accepts. */
final class RemoteModelOption {
    final String providerId;
    final String id;
    final List<String> reasoningOptions;
    private final String providerName;
    private final String name;

    RemoteModelOption(String providerId, String providerName, String id, String name, List<String> reasoningOptions) {
        this.providerId = providerId;
        this.providerName = providerName;
        this.id = id;
        this.name = name;
        this.reasoningOptions = reasoningOptions;
    }

    /** "Provider · Model", with the ids standing in for missing names. */
    String label() {
        return (providerName.isEmpty() ? providerId : providerName) + " \u00b7 " + (name.isEmpty() ? id : name);
    }
}
