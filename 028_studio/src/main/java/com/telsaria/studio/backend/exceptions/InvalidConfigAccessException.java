/*
 * Checked exception that records the config path involved, with or without a message; the
 * single-argument constructor leaves the message null.
 */
package com.telsaria.studio.backend.exceptions;

public class InvalidConfigAccessException extends Exception {

    private String configPath;

    public InvalidConfigAccessException(String message, String configPath) {
        super(message);
        this.configPath = configPath;
    }

    public InvalidConfigAccessException(String configPath) {
        this.configPath = configPath;
    }

    public String getConfigPath() {
        return configPath;
    }
}
