package com.telsaria.studio.ui.app;

/**
 * Holds text and type of a log message.
 */
public class LogMessage {

    /**
     * The default is HTML, so text given to the single-argument constructor must already be
     * escaped.
     */
    public LineFormat type = LineFormat.HTML;
    public String text;

    /**
     * Creates a message in HTML format.
     *
     * @param text     message content
     */
    public LogMessage(String text) {
        this.text = text;
    }

    LogMessage(String text, LineFormat str) {
        this.type = str;
        this.text = text;
    }
}
