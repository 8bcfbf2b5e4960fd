/*
 * Copies the text area's contents into a picker field when an options dialog closes with result 0;
 * any other result leaves the field unchanged.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.AdvancedProjectPropertiesPanel;
import com.telsaria.studio.ui.app.OptionsDialog;
import com.telsaria.studio.ui.common.vaadin.picker.PickerField;
import com.vaadin.ui.TextArea;

class CloseConfirmListener implements OptionsDialog.Listener {
    final PickerField field;
    final TextArea area;

    CloseConfirmListener(AdvancedProjectPropertiesPanel advancedProjectPropertiesPanel, PickerField field, TextArea area) {
        this.owner = advancedProjectPropertiesPanel;
        this.field = field;
        this.area = area;
    }

    final AdvancedProjectPropertiesPanel owner;

    @Override
    public void onClose(int result) {
        // The area's value is read at close time, so the text as edited while the dialog was open
        // is what gets copied.
        if (result == 0) {
            field.setValue(area.getValue());
        }
    }

}
