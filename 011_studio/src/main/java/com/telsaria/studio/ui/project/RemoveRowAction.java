/*
 * Picker field action that deletes the whole grid row holding its field, which removes the field
 * together with any other components placed in that row.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.AdvancedProjectPropertiesPanel;
import com.telsaria.studio.ui.common.vaadin.picker.AbstractPickerField;
import com.telsaria.studio.ui.common.vaadin.picker.PickerField;
import com.vaadin.ui.Button;
import com.vaadin.ui.GridLayout;

class RemoveRowAction extends AbstractPickerField.Action {
    final GridLayout layout;
    final PickerField field;

    RemoveRowAction(AdvancedProjectPropertiesPanel advancedProjectPropertiesPanel, String action, GridLayout layout, PickerField field) {
        super(action);
        this.owner = advancedProjectPropertiesPanel;
        this.layout = layout;
        this.field = field;
    }

    final AdvancedProjectPropertiesPanel owner;
    @Override
    protected void actionPerformed(Button.ClickEvent event, AbstractPickerField field) {
        // The stored field is looked up, not the clicked one passed in; a field already taken out
        // of the grid has no area, and the click then does nothing.
        GridLayout.Area componentArea = layout.getComponentArea(this.field);
        if (componentArea == null) {
            return;
        }
        // getRow1 is the top row of the field's area, so a field spanning several rows loses only
        // its first row.
        layout.removeRow(componentArea.getRow1());
    }

}
