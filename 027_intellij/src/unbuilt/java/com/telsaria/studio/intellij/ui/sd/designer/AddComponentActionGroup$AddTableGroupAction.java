package com.telsaria.studio.intellij.ui.sd.designer;

import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.gui.impl.AbstractTable;
import com.telsaria.studio.ui.sd.layout.gui.impl.GroupTable;
import com.telsaria.studio.ui.sd.layout.gui.impl.TableColumn;
import com.telsaria.studio.ui.sd.layout.gui.impl.TableColumns;
import com.telsaria.studio.ui.sd.layout.gui.impl.TableGroup;
import com.telsaria.studio.ui.util.UiWrapper;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.vaadin.ui.Component;

import org.jetbrains.annotations.NotNull;

/**
 * Adds a column group to a GroupTable and moves the selected column into it.
 */
class AddComponentActionGroup$AddTableGroupAction extends AddComponentActionGroup$AddComponentAction {
    final AddComponentActionGroup group;

    public AddComponentActionGroup$AddTableGroupAction(final AddComponentActionGroup group) {
        this.group = group;
        super(group, "Group");
    }

    @Override
    public void actionPerformed(@NotNull final AnActionEvent e) {
        final ComponentHierarchy instance = ComponentHierarchy.getInstance(this.group.project);
        final DesignerComponentProcessor componentProcessor = instance.getComponentProcessor();
        final AbstractTable abstractTable = ModelHelper.getParentOfType(this.group.getComponent(), AbstractTable.class, true);
        // Needs both an enclosing table and a component processor; otherwise the click is ignored.
        if (abstractTable == null || componentProcessor == null) {
            return;
        }
        // All edits to the table run through runComponent on that table.
        UiWrapper.runComponent(abstractTable, () -> {
            TableColumns tableColumns = abstractTable.getTableColumnsComponent();
            // A table without a columns element gets one first, so the group has a parent.
            if (tableColumns == null) {
                tableColumns = new TableColumns();
                componentProcessor.add(tableColumns, abstractTable);
            }
            TableGroup tableGroup = ModelHelper.findChild(tableColumns, TableGroup.class);
            // Reuses an existing group rather than adding a second one. A new group goes in at
            // index 0, ahead of the plain columns.
            if (tableGroup == null) {
                tableGroup = new TableGroup();
                componentProcessor.add(tableGroup, tableColumns, 0);
            }
            // move the selected column into the group
            final Component singleSelected = instance.getSingleSelected();
            if (singleSelected instanceof TableColumn) {
                // The column leaves tableColumns and its id is cleared before it is added under
                // the group. It is then selected again.
                componentProcessor.remove(singleSelected, tableColumns, true);
                instance.deleteComponentId(singleSelected);
                componentProcessor.add(singleSelected, tableGroup);
                instance.selectValue(singleSelected);
            }
        });
    }

    @Override
    public boolean isVisible(final Component component) {
        // Visible on a GroupTable, or on a columns element or column inside one. Other tables
        // never get this entry.
        if (component instanceof GroupTable) {
            return true;
        }
        if (component instanceof TableColumn || component instanceof TableColumns) {
            return ModelHelper.getParentOfType(component, GroupTable.class, true) != null;
        }
        return false;
    }
}
