/*
 * Close handler for an option dialog that copies the text typed into a text area into a picker
 * field when the dialog is closed with its first option.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.AdvancedProjectPropertiesPanel;
import com.telsaria.studio.ui.app.OptionResultListener;
import com.telsaria.studio.ui.common.vaadin.picker.PickerField;
import com.vaadin.ui.TextArea;

class ApplyTextCloseListener implements OptionResultListener {
    final PickerField field;
    final TextArea area;
    final AdvancedProjectPropertiesPanel panel;

    ApplyTextCloseListener(AdvancedProjectPropertiesPanel panel, PickerField field, TextArea area) {
        this.panel = panel;
        this.field = field;
        this.area = area;
    }

    @Override
    public void onClose(int optionNumber) {
        // Option 0 counts as the confirming choice; any other option number, such as a cancel,
        // leaves the picker field as it was.
        if (optionNumber == 0) {
            field.setValue(area.getValue());
        }
    }
}
