/*
 * Picker action that removes the data store on its picker field's grid row, but only when no
 * project entity refers to it. It finds the store by using the grid row as the index into the
 * owner's dataStores list. It then scans the project's entities for ones whose data store equals
 * it. With no match it deletes the row from both the grid and the list; otherwise it shows a
 * warning listing the entities that still use it.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.AdvancedProjectPropertiesPanel;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.model.DataStore;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.ui.common.vaadin.picker.AbstractPickerField;
import com.telsaria.studio.ui.common.vaadin.picker.PickerField;
import com.vaadin.ui.Button;
import com.vaadin.ui.GridLayout;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

class RemoveDataStoreAction extends AbstractPickerField.Action {
    final GridLayout grid;

    final PickerField pickerField;

    final AdvancedProjectPropertiesPanel owner;

    RemoveDataStoreAction(AdvancedProjectPropertiesPanel advancedProjectPropertiesPanel, String caption, GridLayout grid, PickerField pickerField) {
        super(caption);
        this.owner = advancedProjectPropertiesPanel;

        this.grid = grid;
        this.pickerField = pickerField;
    }

    @Override
    protected void actionPerformed(Button.ClickEvent evt, AbstractPickerField field) {
        // Remove datastore
        GridLayout.Area area = this.grid.getComponentArea(pickerField);
        if (area != null) {
            // Same row-to-index mapping as editing: grid row N is dataStores.get(N).
            int row = area.getRow1();
            DataStore rowDataStore = owner.dataStores.get(row);
            // Check all project entities
            Stream<Entity> entitiesStream = owner.project.getEntities().stream().filter(entity -> rowDataStore.equals(entity.getDataStore()));
            List<Entity> entities = entitiesStream.collect(Collectors.toList());
            // Both removals happen together so grid rows and dataStores indices stay aligned;
            // dropping only one would make later edits and removals act on the wrong store.
            if (entities.isEmpty()) {
                grid.removeRow(row);
                owner.dataStores.remove(row);
            } else {
                // Each blocking entity's name becomes an li item, so entities A and B give
                // "<li>A</li><li>B</li>" as the single format argument. The dialog has one OK
                // button and no callback.
                owner.app.showOptionsDialog(owner.msg.getMessage(MessageKeys.WARNING_CAPTION),
                        owner.msg.format("AdvancedProjectPropertiesPanel.unableToRemoveDataStore",
                                new Object[]{entities.stream()
                                        .map(entity -> "<li>" + entity.getName() + "</li>")
                                        .collect(Collectors.joining())}),
                        new String[]{owner.msg.getMessage(MessageKeys.OK_BUTTON)},
                        null);
            }
        } else
            throw new IllegalStateException("Unable to get component area for " + pickerField);
    }
}
