/*
 * InjectToControllerAction bound to the manager's screen designer component and set up for the
 * hierarchy view: it is never hidden, has empty text and carries only a localized description.
 */
package com.telsaria.studio.intellij.ui.sd.designer.toolwindow;

import com.telsaria.studio.backend.msg.SdResourceBundle;
import com.telsaria.studio.intellij.ui.sd.designer.action.InjectToControllerAction;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.Presentation;

import org.jetbrains.annotations.NotNull;

class ComponentHierarchyManager$MyInjectToControllerAction extends InjectToControllerAction {
    final ComponentHierarchyManager manager;

    @Override
    @NotNull
    public ActionUpdateThread getActionUpdateThread() {
        // Update checks for this action run on a background thread rather than the event dispatch
        // thread.
        return ActionUpdateThread.BGT;
    }

    public ComponentHierarchyManager$MyInjectToControllerAction(ComponentHierarchyManager manager) {
        super(manager.screenDesignerComponent);
        this.manager = manager;
        this.isNeverHide = true;
        Presentation presentation = getTemplatePresentation();
        presentation.setText("");
        presentation.setDescription(SdResourceBundle.message("InjectToControllerAction.inject.caption"));
    }
}
