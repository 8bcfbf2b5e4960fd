/*
 * Carries one log entry made of a category string, a message string and a LogLevel severity. The
 * fields are assigned only in the constructors and are read through getters, with no setters.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.MarkerAnnotation;

/**
 * Represents a categorized log message with a severity level.
 */
@MarkerAnnotation
public class LogMessage {

    private String category;
    private String message;
    /**
     * The two-argument constructor keeps this INFO default. For example, new LogMessage("build",
     * "done") reports INFO, while the three-argument constructor overwrites it, even with null.
     */
    private LogLevel level = LogLevel.INFO;

    public LogMessage(String category, String message) {
        this.category = category;
        this.message = message;
    }

    public LogMessage(String category, String message, LogLevel level) {
        this.category = category;
        this.message = message;
        this.level = level;
    }

    public String getCategory() {
        return category;
    }

    public String getMessage() {
        return message;
    }

    public LogLevel getLevel() {
        return level;
    }
}
