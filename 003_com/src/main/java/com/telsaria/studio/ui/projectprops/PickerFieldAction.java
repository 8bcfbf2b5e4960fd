/*
 * Opens a DataStoreEditor for the data store shown in the picker field's grid row, and writes the
 * edited result back to that same row through the owning panel.
 */
package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.common.model.DataStore;
import com.telsaria.studio.ui.common.vaadin.picker.AbstractPickerField;
import com.telsaria.studio.ui.common.vaadin.picker.PickerField;
import com.vaadin.ui.Button;
import com.vaadin.ui.GridLayout;
import com.telsaria.studio.ui.pm.AdvancedProjectPropertiesPanel;
import com.telsaria.studio.ui.pm.DataStoreEditor;

public class PickerFieldAction extends AbstractPickerField.Action {
    final GridLayout layout;
    final PickerField field;
    final AdvancedProjectPropertiesPanel owner;

    public PickerFieldAction(AdvancedProjectPropertiesPanel owner, String caption, GridLayout layout, PickerField field) {
        super(caption);
        this.owner = owner;
        this.layout = layout;
        this.field = field;
    }

    @Override
    protected void actionPerformed(Button.ClickEvent event, AbstractPickerField abstractPickerField) {
        // The field's grid row doubles as the index into owner.dataStores, so grid rows and list
        // entries must stay in the same order: a field in row 2 edits dataStores.get(2), and the
        // callback then updates row 2.
        GridLayout.Area componentArea = layout.getComponentArea(field);
        if (componentArea != null) {
            int row = componentArea.getRow1();
            DataStore registry = owner.dataStores.get(row);
            DataStoreEditor editor = new DataStoreEditor(registry, owner.project, owner.console, owner.app, owner.msg, owner.getDataStores(),
                    item -> owner.updateDataStore(layout, row, item));
            owner.app.showWindow(editor);
        } else {
            // A field that is not placed in this layout has no row to map, so the action fails
            // rather than editing the wrong store.
            throw new IllegalStateException("Unable to get component area for " + field);
        }
    }
}
