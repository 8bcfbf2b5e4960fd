package com.telsaria.studio.intellij.ui.sd.designer;

import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.DataLoadCoordinator;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.vaadin.ui.Component;

import org.jetbrains.annotations.NotNull;

/**
 * Base for the trigger actions. They are shown only while the editor's component is a
 * DataLoadCoordinator, which the cast below relies on.
 */
abstract class AddComponentActionGroup$AbstractTriggerAction extends AddComponentActionGroup$AddComponentAction {
    final AddComponentActionGroup group;

    public AddComponentActionGroup$AbstractTriggerAction(final AddComponentActionGroup group, final String text) {
        this.group = group;
        super(group, text);
    }

    @Override
    public boolean isVisible(final Component component) {
        return component instanceof DataLoadCoordinator;
    }

    protected DataLoadCoordinator getDataLoadCoordinator() {
        // Throws ClassCastException for any other component; isVisible keeps the action off the
        // menu then.
        return (DataLoadCoordinator) this.group.getComponent();
    }

    protected abstract AbstractTriggerDialog createDialog();

    @Override
    public void actionPerformed(@NotNull final AnActionEvent e) {
        this.createDialog().show();
    }
}
