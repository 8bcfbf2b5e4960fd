// Stand-in for IntelliJ's com.intellij.openapi.actionSystem.ActionManager (IDE platform, not in
// kotlin-compiler): looks actions up by id. The host registers no IDE actions, so no id is found.
package com.intellij.openapi.actionSystem;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ActionManager {
    private static final ActionManager INSTANCE = new ActionManager();

    public static ActionManager getInstance() {
        return INSTANCE;
    }

    @Nullable
    public AnAction getAction(@NotNull String actionId) {
        return null;
    }
}
