// Stand-in for IntelliJ's com.intellij.openapi.actionSystem.ex.ActionUtil (not in kotlin-compiler): the message that an action is unavailable while the project is being indexed.
package com.intellij.openapi.actionSystem.ex;

import org.jetbrains.annotations.NotNull;

public final class ActionUtil {
    private ActionUtil() {
    }

    @NotNull
    public static String getUnavailableMessage(@NotNull String action, boolean plural) {
        return action + (plural ? " are" : " is") + " not available while indexing is in progress";
    }
}
