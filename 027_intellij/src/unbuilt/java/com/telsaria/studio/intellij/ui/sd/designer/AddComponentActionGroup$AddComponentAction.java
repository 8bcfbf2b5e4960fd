package com.telsaria.studio.intellij.ui.sd.designer;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.vaadin.ui.Component;

import org.jetbrains.annotations.NotNull;

/**
 * Common base. The menu text is fixed at construction, while visibility is recomputed on every
 * update from the editor's current component.
 */
public abstract class AddComponentActionGroup$AddComponentAction extends AnAction {
    final AddComponentActionGroup group;

    public AddComponentActionGroup$AddComponentAction(final AddComponentActionGroup group, final String text) {
        this.group = group;
        super();
        this.getTemplatePresentation().setText(text);
    }

    public abstract boolean isVisible(final Component component);

    @Override
    public void update(@NotNull final AnActionEvent e) {
        super.update(e);
        // Hidden rather than disabled, so entries that do not apply drop out of the menu.
        e.getPresentation().setVisible(this.isVisible(this.group.getComponent()));
    }
}
