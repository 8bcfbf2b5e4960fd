/*
 * Picker field action that removes a data store row from the project properties grid, but only
 * when no entity of the project still uses that store. Otherwise it shows a dialog listing the
 * entities that depend on it.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.model.DataStore;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.ui.common.vaadin.PickerField;
import com.telsaria.studio.ui.common.vaadin.PickerField.Action;
import com.vaadin.ui.Button;
import com.vaadin.ui.GridLayout;

import java.util.List;
import java.util.stream.Collectors;

class RemoveDataStoreAction extends Action {

    final GridLayout layout;
    final PickerField field;
    final AdvancedProjectPropertiesPanel panel;

    RemoveDataStoreAction(AdvancedProjectPropertiesPanel panel, String caption, GridLayout layout, PickerField field) {
        super(caption);
        this.panel = panel;
        this.layout = layout;
        this.field = field;
    }

    @Override
    protected void actionPerformed(Button.ClickEvent event, PickerField source) {
        GridLayout.Area area = layout.getComponentArea(this.field);
        if (area != null) {
            // The field's grid row doubles as the index into panel.dataStores.
            int row = area.getRow1();
            DataStore dataStore = panel.dataStores.get(row);
            // Entities are matched by equals against their data store.
            List<Entity> usedEntities = panel.project.getEntities().stream()
                    .filter(e -> dataStore.equals(e.getDataStore())).collect(Collectors.toList());
            if (usedEntities.isEmpty()) {
                // The grid row and the list entry are removed together so later rows keep matching
                // their list indexes.
                layout.removeRow(row);
                panel.dataStores.remove(row);
            } else {
                // Entity names are wrapped as list items and joined with no separator, then passed
                // as the message argument.
                String message = panel.messages.getMessage("AdvancedProjectPropertiesPanel.unableToRemoveDataStore",
                        usedEntities.stream().map(e -> "<li>" + e.getName() + "</li>").collect(Collectors.joining()));
                // The dialog offers only an OK button and has no result listener, so it is
                // informational only.
                panel.projectEditor.getApp().showOptionsDialog(panel.messages.getMessage(MessageKeys.CAPTION), message,
                        new String[]{panel.messages.getMessage(MessageKeys.OK)}, null);
            }
        } else {
            // Reached when the field is no longer placed in the grid.
            throw new IllegalStateException("Unable to get component area for " + this.field);
        }
    }
}
