// Stand-in for IntelliJ's com.intellij.ide.actions.SaveAllAction (not in kotlin-compiler): the IDE's
// "save all" action, which callers recognise by type. The core's document manager keeps no list of
// unsaved documents to save, so performing it does nothing.
package com.intellij.ide.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.DumbAwareAction;

import org.jetbrains.annotations.NotNull;

public class SaveAllAction extends DumbAwareAction {
    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
    }
}
