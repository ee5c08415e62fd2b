package com.hypixel.hytale.server.core;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the Hytale server: chat or UI text, either raw or a translation key. */
public class Message {
    private final String rawText;
    private final String messageId;
    private final List<Message> children = new ArrayList<>();

    private Message(String rawText, String messageId) {
        this.rawText = rawText;
        this.messageId = messageId;
    }

    public static Message raw(String text) {
        return new Message(text, null);
    }

    public static Message translation(String messageId) {
        return new Message(null, messageId);
    }

    public String getRawText() {
        return rawText;
    }

    public String getMessageId() {
        return messageId;
    }

    public List<Message> getChildren() {
        return children;
    }

    /** A translation shows as its key in braces: the stand-in has no language files. */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(rawText != null ? rawText : "{" + messageId + "}");
        for (Message child : children) text.append(child);
        return text.toString();
    }
}
