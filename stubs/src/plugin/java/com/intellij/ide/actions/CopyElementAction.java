// Stand-in for IntelliJ's com.intellij.ide.actions.CopyElementAction (not in kotlin-compiler): the IDE's "copy element" action, which callers recognise by type. The host has no copy refactoring, so performing it does nothing.
package com.intellij.ide.actions;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

import org.jetbrains.annotations.NotNull;

public class CopyElementAction extends AnAction {
    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
    }
}
