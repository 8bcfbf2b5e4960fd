/*
 * Picker field action that removes the grid row containing its field.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.common.vaadin.PickerField;
import com.telsaria.studio.ui.common.vaadin.PickerField.Action;
import com.vaadin.ui.Button;
import com.vaadin.ui.GridLayout;

class RemoveRowAction extends Action {

    final GridLayout layout;
    final PickerField field;
    final AdvancedProjectPropertiesPanel panel;

    RemoveRowAction(AdvancedProjectPropertiesPanel panel, String caption, GridLayout layout, PickerField field) {
        super(caption);
        this.panel = panel;
        this.layout = layout;
        this.field = field;
    }

    @Override
    protected void actionPerformed(Button.ClickEvent event, PickerField source) {
        GridLayout.Area area = layout.getComponentArea(this.field);
        // If the field is no longer in the grid, the click does nothing; unlike the data store
        // actions, no list held by the panel is changed here.
        if (area != null) {
            layout.removeRow(area.getRow1());
        }
    }
}
