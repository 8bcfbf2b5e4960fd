package com.telsaria.studio.ui.app;

/**
 * Format of a message text.
 *
 * SIMPLE - plain text, its spaces and s tags are escaped before display.
 * HTML - message is HTML itself, it will be left as it is.
 */
enum LineFormat {
    /**
     * SIMPLE text is escaped in ConsolePanel.escapeMessage when rendered.
     */
    SIMPLE, HTML
}
