// Stand-in for IntelliJ's com.intellij.ide.actions.CloseProjectAction (not in kotlin-compiler): the IDE's "close project" action, which callers recognise by type. The host's project lives as long as the host, so performing it does nothing.
package com.intellij.ide.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.DumbAwareAction;

import org.jetbrains.annotations.NotNull;

public class CloseProjectAction extends DumbAwareAction {
    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
    }
}
