/*
 * Picker action that hands its own stored field to the owner panel's dependency editor when
 * clicked.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.AdvancedProjectPropertiesPanel;
import com.telsaria.studio.ui.common.vaadin.picker.AbstractPickerField;
import com.telsaria.studio.ui.common.vaadin.picker.PickerField;
import com.vaadin.ui.Button;

class PickerFieldAction extends AbstractPickerField.Action {
    final PickerField field;

    PickerFieldAction(AdvancedProjectPropertiesPanel advancedProjectPropertiesPanel, String action, PickerField field) {
        super(action);
        this.owner = advancedProjectPropertiesPanel;
        this.field = field;
    }

    final AdvancedProjectPropertiesPanel owner;

    @Override

    protected void actionPerformed(Button.ClickEvent event, AbstractPickerField field) {
        // The field argument shadows the stored one; this.field makes the editor receive the field
        // this action was built with.
        owner.openDependencyEditor(this.field);
    }
}
