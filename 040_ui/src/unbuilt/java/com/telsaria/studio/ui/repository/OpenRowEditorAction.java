/*
 * Picker action that opens a data store editor window for the grid row holding the clicked field.
 * The window receives the row's store and the owner's connection context, notifier, app, messages
 * and entity list. It also receives a callback that writes the edited store back into the same
 * grid row through the owner's setDataStoreRow.
 */
package com.telsaria.studio.ui.repository;

import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.Notifier;
import com.telsaria.studio.common.model.ConnectionContext;
import com.telsaria.studio.common.model.DataStore;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.picker.AbstractPickerField;
import com.telsaria.studio.ui.common.vaadin.picker.PickerField;
import com.vaadin.ui.Button;
import com.vaadin.ui.GridLayout;

import java.util.List;

class OpenRowEditorAction extends AbstractPickerField.Action {

    final GridLayout grid;
    final PickerField pickerField;
    final AdvancedProjectPropertiesPanel owner;

    OpenRowEditorAction(AdvancedProjectPropertiesPanel owner, String name, GridLayout grid, PickerField pickerField) {
        super(name);

        this.owner = owner;
        this.grid = grid;
        this.pickerField = pickerField;
    }

    @Override
    protected void actionPerformed(Button.ClickEvent event, AbstractPickerField source) {
        GridLayout.Area area = grid.getComponentArea(pickerField);
        if (area != null) {
            // As in the removal action, the grid row is also the index into the owner's dataStores
            // list, so the two must be kept in the same order.
            int row = area.getRow1();
            DataStore dataStore = owner.dataStores.get(row);
            ConnectionContext connectionContext = owner.connectionContext;
            Notifier notifier = owner.notifier;
            App app = owner.app;
            Messages messages = owner.messages;
            List<Entity> entities = owner.getEntities();
            // The callback captures layout and the row number as they are at click time, so it
            // updates that row position whenever the editor reports a value.
            GridLayout layout = grid;
            DataStoreWindow dataStoreWindow = new DataStoreWindow(dataStore, connectionContext, notifier, app, messages, entities,
                    value -> owner.setDataStoreRow(layout, row, value));
            owner.app.showWindow(dataStoreWindow);
        } else {
            throw new IllegalStateException("Unable to get component area for " + pickerField);
        }
    }
}
