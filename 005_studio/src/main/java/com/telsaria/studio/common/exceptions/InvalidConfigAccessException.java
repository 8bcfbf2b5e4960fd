/*
 * Checked exception that records the config path involved in the failure, exposed through
 * getConfigPath.
 */
package com.telsaria.studio.common.exceptions;

public class InvalidConfigAccessException extends Exception {

    private String configPath;

    public InvalidConfigAccessException(String message, String configPath) {
        super(message);
        this.configPath = configPath;
    }
    /**
     * Leaves the message null, so the config path is the only detail this instance carries.
     */
    public InvalidConfigAccessException(String configPath) {
        this.configPath = configPath;
    }

    public String getConfigPath() {
        return configPath;
    }
}
