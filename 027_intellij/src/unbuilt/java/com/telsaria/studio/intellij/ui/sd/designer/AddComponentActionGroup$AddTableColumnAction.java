package com.telsaria.studio.intellij.ui.sd.designer;

import com.telsaria.studio.ui.sd.layout.gui.impl.AbstractTable;
import com.telsaria.studio.ui.sd.layout.gui.impl.TableColumn;
import com.telsaria.studio.ui.sd.layout.gui.impl.TableColumns;
import com.telsaria.studio.ui.sd.layout.gui.impl.TableGroup;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.vaadin.ui.Component;

import org.jetbrains.annotations.NotNull;

class AddComponentActionGroup$AddTableColumnAction extends AddComponentActionGroup$AddComponentAction {
    final AddComponentActionGroup group;

    public AddComponentActionGroup$AddTableColumnAction(final AddComponentActionGroup group) {
        this.group = group;
        super(group, "Column");
    }

    @Override
    public void actionPerformed(@NotNull final AnActionEvent e) {
        // create returns null when no dialog applies to the component. The click then does
        // nothing.
        final AddColumnToTableDialog dialog = AddColumnToTableDialog.create(this.group.project, this.group.getComponent());
        if (dialog == null) {
            return;
        }
        dialog.show();
    }

    @Override
    public boolean isVisible(final Component component) {
        // Shown on the table and on every part of its column tree, groups included.
        return component instanceof AbstractTable || component instanceof TableColumns || component instanceof TableColumn || component instanceof TableGroup;
    }
}
