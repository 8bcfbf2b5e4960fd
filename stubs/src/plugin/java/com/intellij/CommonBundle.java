// Stand-in for IntelliJ's com.intellij.CommonBundle (IDE platform, not in kotlin-compiler): the
// static message(bundle, key, params) that the project's resource-bundle classes call, and the IDE's
// common button and title texts. It formats
// through AbstractBundle of the IntelliJ core in kotlin-compiler. message(key, params) reads the IDE's
// messages/CommonBundle.properties where the class path holds it (kotlin-compiler does not), else the key.
package com.intellij;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.jetbrains.annotations.NotNull;

public class CommonBundle {
    @NotNull
    public static String message(@NotNull String key, @NotNull Object... params) {
        try {
            return AbstractBundle.message(ResourceBundle.getBundle("messages.CommonBundle"), key, params);
        } catch (MissingResourceException e) {
            return key;
        }
    }

    public static String message(@NotNull ResourceBundle bundle, @NotNull String key, @NotNull Object... params) {
        return AbstractBundle.message(bundle, key, params);
    }

    public static String getAddButtonText() {
        return "Add";
    }

    public static String getCancelButtonText() {
        return "Cancel";
    }

    public static String getCloseButtonText() {
        return "Close";
    }

    public static String getContinueButtonText() {
        return "Continue";
    }

    public static String getErrorTitle() {
        return "Error";
    }

    public static String getHelpButtonText() {
        return "Help";
    }

    public static String getNoButtonText() {
        return "No";
    }

    public static String getOkButtonText() {
        return "OK";
    }

    public static String getWarningTitle() {
        return "Warning";
    }

    public static String getYesButtonText() {
        return "Yes";
    }
}
