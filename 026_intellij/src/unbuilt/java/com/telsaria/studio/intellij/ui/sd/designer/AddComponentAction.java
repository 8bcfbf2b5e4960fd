/*
 * Base for IDE actions that add a component in a Vaadin-based designer; on each update, the action
 * is shown or hidden by passing the group's current component to the subclass's visibility test.
 */
package com.telsaria.studio.intellij.ui.sd.designer;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.vaadin.ui.Component;

import org.jetbrains.annotations.NotNull;

public abstract class AddComponentAction extends AnAction {
    final AddComponentActionGroup group;

    public AddComponentAction(AddComponentActionGroup group, String text) {
        this.group = group;
        getTemplatePresentation().setText(text);
    }

    public AddComponentAction(AddComponentActionGroup group, String text, String description) {
        this.group = group;
        getTemplatePresentation().setText(text);
        getTemplatePresentation().setDescription(description);
    }

    /**
     * Called from update with whatever component the group holds at that moment.
     */
    public abstract boolean isVisible(Component sourceComponent);

    @Override
    public void update(@NotNull AnActionEvent e) {
        super.update(e);
        e.getPresentation().setVisible(isVisible(group.getComponent()));
    }
}
