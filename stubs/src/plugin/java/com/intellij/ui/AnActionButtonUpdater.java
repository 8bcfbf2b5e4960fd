// Stand-in for IntelliJ's com.intellij.ui.AnActionButtonUpdater (not in kotlin-compiler): the code's test
// whether a ToolbarDecorator button is enabled now.
package com.intellij.ui;

import com.intellij.openapi.actionSystem.AnActionEvent;

import org.jetbrains.annotations.NotNull;

public interface AnActionButtonUpdater {
    boolean isEnabled(@NotNull AnActionEvent e);
}
