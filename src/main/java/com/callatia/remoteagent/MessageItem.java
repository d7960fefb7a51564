/*
 * Immutable chat message holding its display text, an optional resource key and argument for a
 * localized body, a meta line, sender and error flags, and an avatar label. Every shorter
 * constructor chains to the full one, passing an empty id when none is given and null for the key
 * and argument.
 */
package com.callatia.remoteagent;

final class MessageItem {
    final String id;
    final String author;
    final String body;
    final String bodyKey;
    final String bodyArgument;
    final String meta;
    final boolean user;
    final boolean error;
    final String avatarLabel;

    MessageItem(String author, String body, String meta, boolean user, boolean error, String avatarLabel) {
        this("", author, body, null, null, meta, user, error, avatarLabel);
    }

    MessageItem(String id, String author, String body, String meta, boolean user, boolean error, String avatarLabel) {
        this(id, author, body, null, null, meta, user, error, avatarLabel);
    }

    MessageItem(String author, String body, String bodyKey, String bodyArgument, String meta, boolean user, boolean error, String avatarLabel) {
        this("", author, body, bodyKey, bodyArgument, meta, user, error, avatarLabel);
    }

    /**
     * A null id is stored as an empty string, so id is never null. Every other field is kept
     * exactly as passed, nulls included.
     */
    MessageItem(String id, String author, String body, String bodyKey, String bodyArgument, String meta, boolean user, boolean error, String avatarLabel) {
        this.id = id == null ? "" : id;
        this.author = author;
        this.body = body;
        this.bodyKey = bodyKey;
        this.bodyArgument = bodyArgument;
        this.meta = meta;
        this.user = user;
        this.error = error;
        this.avatarLabel = avatarLabel;
    }
}
