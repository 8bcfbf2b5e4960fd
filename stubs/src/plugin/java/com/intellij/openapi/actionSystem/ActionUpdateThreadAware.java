// Stand-in for IntelliJ's com.intellij.openapi.actionSystem.ActionUpdateThreadAware (not in kotlin-compiler): what names the thread its update checks ask for, as the copy/cut/paste/delete providers override it.
package com.intellij.openapi.actionSystem;

import org.jetbrains.annotations.NotNull;

public interface ActionUpdateThreadAware {
    @NotNull
    default ActionUpdateThread getActionUpdateThread() {
        return ActionUpdateThread.BGT;
    }
}
