/*
 * Picker action that removes a data store row from a grid only when no entity of the project
 * refers to that data store, and otherwise shows a warning that lists those entities. The grid row
 * of the picker field is used directly as the index into the panel's dataStores list, so rows and
 * list entries must stay in the same order.
 */
package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.DataStore;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.ui.common.vaadin.picker.AbstractPickerField;
import com.telsaria.studio.ui.common.vaadin.picker.PickerField;
import com.vaadin.ui.Button;
import com.vaadin.ui.GridLayout;

import java.util.List;
import java.util.stream.Collectors;
import com.telsaria.studio.ui.pm.AdvancedProjectPropertiesPanel;

public class RemoveDataStoreAction extends AbstractPickerField.Action {
    final GridLayout layout;
    final PickerField field;
    final AdvancedProjectPropertiesPanel owner;

    public RemoveDataStoreAction(AdvancedProjectPropertiesPanel owner, String caption, GridLayout layout, PickerField field) {
        super(caption);
        this.owner = owner;
        this.layout = layout;
        this.field = field;
    }

    @Override
    protected void actionPerformed(Button.ClickEvent e, AbstractPickerField source) {
        GridLayout.Area area = layout.getComponentArea(field);
        if (area != null) {
            // The row the field occupies doubles as the list index, so row 2 of the grid is read
            // as dataStores.get(2).
            int row = area.getRow1();
            DataStore dataStore = owner.dataStores.get(row);

            // The data store's equals is called with each entity's data store, so an entity
            // without one never matches; matching names later become list items such as
            // "<li>Order</li><li>Item</li>", joined with no separator.
            List<Entity> entities = owner.project.getEntities().stream()
                    .filter(e1 -> dataStore.equals(e1.getDataStore()))
                    .collect(Collectors.toList());

            // Row and list entry are removed together, so the next removal still finds matching
            // indexes.
            if (entities.isEmpty()) {
                layout.removeRow(row);
                owner.dataStores.remove(row);
            } else {
                // the data store is still used by entities, list them instead of removing
                owner.app.showOptionsDialog(
                        owner.msg.get(Messages.Common.WARNING),
                        owner.msg.format("AdvancedProjectPropertiesPanel.unableToRemoveDataStore",
                                new Object[]{entities.stream().map(e1 -> "<li>" + e1.getName() + "</li>").collect(Collectors.joining())}),
                        new String[]{owner.msg.get(Messages.Common.OK)},
                        null
                );
            }
        } else {
            // A field that is no longer in the grid has no area, and this is treated as an error
            // rather than ignored.
            throw new IllegalStateException("Unable to get component area for " + field);
        }
    }
}
