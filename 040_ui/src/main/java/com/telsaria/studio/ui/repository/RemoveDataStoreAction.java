/*
 * Picker action that removes one data store row from the project's advanced-properties grid, but
 * only when no entity of the project still refers to that store. The clicked field's grid row
 * doubles as the index into the owner's dataStores list, so the grid and the list must stay in the
 * same order. When entities do refer to the store, a warning dialog lists them and nothing is
 * removed.
 */
package com.telsaria.studio.ui.repository;

import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.model.DataStore;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.ui.common.vaadin.picker.AbstractPickerField;
import com.telsaria.studio.ui.common.vaadin.picker.PickerField;
import com.telsaria.studio.ui.pm.AdvancedProjectPropertiesPanel;
import com.vaadin.ui.Button;
import com.vaadin.ui.GridLayout;

import java.util.List;
import java.util.stream.Collectors;

class RemoveDataStoreAction extends AbstractPickerField.Action {

    final GridLayout grid;
    final PickerField pickerField;
    final AdvancedProjectPropertiesPanel owner;

    RemoveDataStoreAction(AdvancedProjectPropertiesPanel owner, String name, GridLayout grid, PickerField pickerField) {
        super(name);

        this.owner = owner;
        this.grid = grid;
        this.pickerField = pickerField;
    }

    @Override
    protected void actionPerformed(Button.ClickEvent event, AbstractPickerField source) {
        GridLayout.Area area = grid.getComponentArea(pickerField);
        if (area != null) {
            int row = area.getRow1();
            // The row is used directly as a list index, which holds only while grid row N shows
            // dataStores element N. A field that is not in the grid gives a null area and the
            // IllegalStateException below.
            DataStore dataStore = owner.dataStores.get(row);
            List<Entity> usages = owner.project.getEntities().stream()
                    .filter(e -> dataStore.equals(e.getDataStore()))
                    .collect(Collectors.toList());
            if (usages.isEmpty()) {
                // The grid row is removed first and then the list element by int index, so both
                // shift alike: deleting row 1 of three moves the old row 2 and element 2 to
                // position 1 in each.
                grid.removeRow(row);
                owner.dataStores.remove(row);
            } else {
                // Each blocking entity name becomes an HTML list item, so entities A and B give
                // <li>A</li><li>B</li>, which is placed into the localized message. Only an OK
                // option is offered and nothing is removed.
                owner.app.showOptionsDialog(owner.msg.getMessage(MessageKeys.WARNING_CAPTION),
                        owner.msg.format("AdvancedProjectPropertiesPanel.unableToRemoveDataStore",
                                usages.stream()
                                        .map(e -> "<li>" + e.getName() + "</li>")
                                        .collect(Collectors.joining())),
                        new String[]{owner.msg.getMessage(MessageKeys.OK_BUTTON)},
                        null);
            }
        } else {
            throw new IllegalStateException("Unable to get component area for " + pickerField);
        }
    }
}
