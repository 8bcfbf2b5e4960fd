// Stand-in for IntelliJ's com.intellij.ide.JavaUiBundle (not in kotlin-compiler): the IDE's messages by key,
// read from messages/JavaUiBundle.properties where the class path holds it (the IDE's does; kotlin-compiler
// does not), else the key itself.
package com.intellij.ide;

import com.intellij.AbstractBundle;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.jetbrains.annotations.NotNull;

public class JavaUiBundle {
    private static final String BUNDLE = "messages.JavaUiBundle";

    @NotNull
    public static String message(@NotNull String key, @NotNull Object... params) {
        try {
            return AbstractBundle.message(ResourceBundle.getBundle(BUNDLE), key, params);
        } catch (MissingResourceException e) {
            return key;
        }
    }
}
