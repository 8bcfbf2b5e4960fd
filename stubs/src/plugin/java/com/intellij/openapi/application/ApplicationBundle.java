// Stand-in for IntelliJ's com.intellij.openapi.application.ApplicationBundle (not in kotlin-compiler): the IDE's messages by key, read from messages/ApplicationBundle.properties where the class path holds it, else the key itself.
package com.intellij.openapi.application;

import com.intellij.AbstractBundle;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.jetbrains.annotations.NotNull;

public class ApplicationBundle {
    private static final String BUNDLE = "messages.ApplicationBundle";

    @NotNull
    public static String message(@NotNull String key, @NotNull Object... params) {
        try {
            return AbstractBundle.message(ResourceBundle.getBundle(BUNDLE), key, params);
        } catch (MissingResourceException e) {
            return key;
        }
    }
}
