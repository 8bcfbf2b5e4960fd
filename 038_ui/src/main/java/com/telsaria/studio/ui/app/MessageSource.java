package com.telsaria.studio.ui.app;

import java.util.List;

/**
 * A source of console lines, such as the message buffer or a log file.
 */
interface MessageSource {

    /**
     * Remove all stored lines and set the 'dirty' flag to true
     */
    void clear();

    /**
     *
     * @return true if the content changed since the last takeMessages() call
     */
    boolean isDirty();

    /**
     * Returns lines stored in the source and resets the 'dirty' flag
     */
    List<LogMessage> takeMessages();
}
