/*
 * Calls VaadinFileEditor.commitAll for the project just before a save-all, copy-element or
 * close-project action runs, so those actions start after the commit.
 */
package com.telsaria.studio.intellij;

import com.telsaria.studio.backend.VaadinFileEditor;
import com.intellij.ide.actions.CloseProjectAction;
import com.intellij.ide.actions.CopyElementAction;
import com.intellij.ide.actions.SaveAllAction;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.ex.AnActionListener;

import org.jetbrains.annotations.NotNull;

class MyAnActionListener implements AnActionListener {

    /**
     * Owning component, read only for its project.
     */
    final GlobalProjectComponent component;

    MyAnActionListener(GlobalProjectComponent component) {
        this.component = component;
    }

    @Override
    public void beforeActionPerformed(@NotNull AnAction action, @NotNull DataContext dataContext, AnActionEvent event) {
        // instanceof also matches subclasses of these three actions; every other action passes
        // through with no work done.
        if ((action instanceof SaveAllAction)
                || (action instanceof CopyElementAction)
                || (action instanceof CloseProjectAction)) {
            VaadinFileEditor.commitAll(component.project);
        }
    }
}
