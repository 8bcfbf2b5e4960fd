package com.telsaria.studio.intellij.ui.sd.designer.toolwindow;

import com.telsaria.studio.backend.msg.SdResourceBundle;
import com.telsaria.studio.intellij.ui.sd.designer.action.InjectToControllerAction;
import com.intellij.openapi.actionSystem.Presentation;

/**
 * Inject-to-controller action placed in the hierarchy tool window's title bar and bound to the
 * designer's component tree.
 */
class ComponentHierarchyManager$MyInjectToControllerAction extends InjectToControllerAction {

    final ComponentHierarchyManager manager;

    public ComponentHierarchyManager$MyInjectToControllerAction(ComponentHierarchyManager manager) {
        super(manager.screenDesignerComponent);
        this.manager = manager;
        isNeverHide = true;

        Presentation templatePresentation = getTemplatePresentation();
        // The button shows no caption. The description supplies the hover text.
        templatePresentation.setText("");
        templatePresentation.setDescription(SdResourceBundle.message("InjectToControllerAction.inject.caption"));
    }
}
