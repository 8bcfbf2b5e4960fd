/*
 * One console entry with its rendering type; the public constructor marks the text as HTML, so
 * plain text must be escaped before it is passed.
 */
package com.telsaria.studio.ui.app;

public class ConsoleMessage {
    public ConsolePanel.MessageType type;
    public String text;

    public ConsoleMessage(String message) {
        this.type = ConsolePanel.MessageType.HTML;
        this.text = message;
    }

    ConsoleMessage(String message, ConsolePanel.MessageType type) {
        this.type = type;
        this.text = message;
    }
}
