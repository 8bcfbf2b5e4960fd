/*
 * Picker action that opens an editor for the data store shown on its picker field's grid row. The
 * field's grid row is used directly as the index into the owner panel's dataStores list. The
 * editor's callback hands the edited store back to the owner, which writes it to that same row.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.DataStoreEditor;
import com.telsaria.studio.ui.pm.AdvancedProjectPropertiesPanel;
import com.telsaria.studio.common.model.DataStore;
import com.telsaria.studio.ui.common.vaadin.picker.AbstractPickerField;
import com.telsaria.studio.ui.common.vaadin.picker.PickerField;
import com.vaadin.ui.Button;
import com.vaadin.ui.GridLayout;

class EditDataStoreAction extends AbstractPickerField.Action {
    final GridLayout grid;
    final PickerField pickerField;

    final AdvancedProjectPropertiesPanel owner;

    EditDataStoreAction(AdvancedProjectPropertiesPanel advancedProjectPropertiesPanel, String caption, GridLayout grid, PickerField pickerField) {
        super(caption);
        this.owner = advancedProjectPropertiesPanel;
        this.grid = grid;
        this.pickerField = pickerField;
    }

    @Override
    protected void actionPerformed(Button.ClickEvent evt, AbstractPickerField field) {
        // Edit datastore
        GridLayout.Area area = this.grid.getComponentArea(pickerField);
        // A null area means the picker field is not in the grid, and the action then throws rather
        // than guessing a row.
        if (area != null) {
            // Grid row 3 maps to dataStores.get(3), so the grid rows and list entries must stay in
            // the same order.
            int row = area.getRow1();
            DataStore rowDataStore = owner.dataStores.get(row);

            DataStoreEditor dataStoreEditor = new DataStoreEditor(rowDataStore, owner.project, owner.console, owner.app,
                    owner.msg, owner.getDataStores(), dataStore -> {
                owner.updateDataStore(grid, row, dataStore);
            });

            owner.app.showWindow(dataStoreEditor);
        } else
            throw new IllegalStateException("Unable to get component area for " + pickerField);
    }
}
