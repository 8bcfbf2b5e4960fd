// Stand-in for IntelliJ's com.intellij.openapi.options.ConfigurationException (IDE platform, not in
// kotlin-compiler): a settings error; its callers give a message and a title, and read the message.
package com.intellij.openapi.options;

public class ConfigurationException extends Exception {
    public ConfigurationException(String message, String title) {
        super(message);
    }
}
