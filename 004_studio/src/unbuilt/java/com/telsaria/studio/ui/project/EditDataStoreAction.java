/*
 * Picker field action that opens the data store editor for the store shown in the same grid row as
 * its field, and on commit puts the edited store back in that row.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.common.model.DataStore;
import com.telsaria.studio.ui.common.vaadin.PickerField;
import com.telsaria.studio.ui.common.vaadin.PickerField.Action;
import com.vaadin.ui.Button;
import com.vaadin.ui.GridLayout;

class EditDataStoreAction extends Action {

    final GridLayout layout;
    final PickerField field;
    final AdvancedProjectPropertiesPanel panel;

    EditDataStoreAction(AdvancedProjectPropertiesPanel panel, String caption, GridLayout layout, PickerField field) {
        super(caption);
        this.panel = panel;
        this.layout = layout;
        this.field = field;
    }

    @Override
    protected void actionPerformed(Button.ClickEvent event, PickerField source) {
        // The grid row of the field is used as the index into panel.dataStores, so grid rows and
        // list entries must stay aligned one to one.
        GridLayout.Area area = layout.getComponentArea(this.field);
        if (area != null) {
            int row = area.getRow1();
            DataStore dataStore = panel.dataStores.get(row);
            // The row is captured when the dialog opens; the commit callback rebuilds exactly that
            // row with the committed store.
            DataStoreEditor editor = new DataStoreEditor(dataStore, panel.project,
                    panel.projectEditor.getNotifier(), panel.projectEditor.getApp(), panel.messages,
                    panel.getDataStores(),
                    (d) -> panel.replaceDataStoreRow(layout, row, d));
            panel.projectEditor.getApp().showWindow(editor);
        } else {
            // Reached when the field is no longer in the grid, for example after its row was
            // removed.
            throw new IllegalStateException("Unable to get component area for " + this.field);
        }
    }
}
