package com.telsaria.studio.intellij.ui.sd.designer;

import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.vaadin.ui.Component;

import org.jetbrains.annotations.NotNull;

/**
 * Base class for every entry of the Add menu. Subclasses decide visibility from the editor's
 * current selection, passed to isVisible.
 */
public abstract class AddComponentActionGroup$AddComponentAction extends AnAction {
    final AddComponentActionGroup actionGroup;

    public AddComponentActionGroup$AddComponentAction(AddComponentActionGroup actionGroup, String text) {
        this.actionGroup = actionGroup;
        getTemplatePresentation().setText(text);
    }

    public AddComponentActionGroup$AddComponentAction(AddComponentActionGroup actionGroup, String text, String description) {
        this.actionGroup = actionGroup;
        getTemplatePresentation().setText(text);
        getTemplatePresentation().setDescription(description);
    }

    public abstract boolean isVisible(Component selectedComponent);

    @Override
    public void update(@NotNull AnActionEvent e) {
        super.update(e);

        Component currentComponent = this.actionGroup.getComponent();
        // Visibility comes from the group's current component, not the event context. A hidden
        // action stays in the children array but is not displayed.
        e.getPresentation().setVisible(isVisible(currentComponent));
    }

    @NotNull
    @Override
    public ActionUpdateThread getActionUpdateThread() {
        return ActionUpdateThread.EDT;
    }
}
