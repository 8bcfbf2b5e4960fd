package com.telsaria.studio.intellij.ui.sd.designer;

import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.BrowseActionDialog;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.ActionsHolder;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.Action;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.Actions;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.vaadin.ui.Component;

import org.jetbrains.annotations.NotNull;

class AddComponentActionGroup$AddActionAction extends AddComponentActionGroup$AddComponentAction {
    final AddComponentActionGroup group;

    public AddComponentActionGroup$AddActionAction(final AddComponentActionGroup group) {
        this.group = group;
        super(group, "Action");
    }

    @Override
    public void actionPerformed(@NotNull final AnActionEvent e) {
        // Does nothing when no ActionsHolder encloses the component.
        final ActionsHolder actionsHolder = ModelHelper.getParentOfType(this.group.getComponent(), ActionsHolder.class, true);
        if (actionsHolder != null) {
            final BrowseActionDialog browseActionDialog = new BrowseActionDialog(this.group.project);
            browseActionDialog.activateAndShow(actionsHolder);
        }
    }

    @Override
    public boolean isVisible(final Component component) {
        final ActionsHolder actionsHolder = ModelHelper.getParentOfType(component, ActionsHolder.class, true);
        // Offered only inside an ActionsHolder. The component must be the holder itself, its
        // Actions element or a single Action, and the dialog adds to that holder.
        return actionsHolder != null && (component instanceof Actions || component instanceof Action || component instanceof ActionsHolder);
    }
}
