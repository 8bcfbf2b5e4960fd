/*
 * Picker field action bound to one field that, when clicked, hands that field to the panel's
 * dependency editor.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.AdvancedProjectPropertiesPanel;
import com.telsaria.studio.ui.common.vaadin.PickerField;
import com.telsaria.studio.ui.common.vaadin.PickerField.Action;
import com.vaadin.ui.Button;

class ClearValueAction extends Action {

    ClearValueAction(AdvancedProjectPropertiesPanel panel, String caption, PickerField field) {
        super(caption);
        this.panel = panel;
        this.field = field;
    }

    final PickerField field;
    final AdvancedProjectPropertiesPanel panel;

    @Override
    protected void actionPerformed(Button.ClickEvent event, PickerField source) {
        // Only the field stored at construction is passed on; the source argument from the click
        // is not used.
        panel.openDependencyEditor(this.field);
    }
}
