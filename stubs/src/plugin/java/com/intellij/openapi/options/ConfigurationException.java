// Stand-in for IntelliJ's com.intellij.openapi.options.ConfigurationException (IDE platform, not in
// kotlin-compiler): a settings error; its callers give a message and a title, and read both.
package com.intellij.openapi.options;

public class ConfigurationException extends Exception {
    private final String title;

    public ConfigurationException(String message) {
        this(message, "Cannot Save Settings");
    }

    public ConfigurationException(String message, String title) {
        super(message);
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
