// Stand-in for IntelliJ's com.intellij.openapi.actionSystem.AnAction (IDE platform, not in
// kotlin-compiler): an action that its callers look up and perform with an event.
package com.intellij.openapi.actionSystem;

import org.jetbrains.annotations.NotNull;

public abstract class AnAction {
    public abstract void actionPerformed(@NotNull AnActionEvent e);
}
