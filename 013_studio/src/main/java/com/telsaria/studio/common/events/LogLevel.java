package com.telsaria.studio.common.events;

/**
 * The severity of a LogMessage event.
 */
public enum LogLevel {
    /**
     * Declaration order fixes ordinal() and compareTo results for these constants.
     */
    INFO, WARNING, ERROR
}
