/*
 * Reacts to a view name change by toggling the editView action button of the editor's viewName
 * picker, reading the new value from the event rather than from the field.
 */
package com.telsaria.studio.ui.sd.binding;

import com.telsaria.studio.ui.common.vaadin.picker.LookupPickerField;
import com.vaadin.data.Property;
import com.vaadin.ui.Button;

import org.apache.commons.lang.StringUtils;

/**
 * If selected "viewName" is mnemonic, e.g. _local, _minimal, _base,
 * then disable "Edit View" button of the field
 */
class EditViewButtonListener implements Property.ValueChangeListener {
    final DatasourceEditor editor;

    EditViewButtonListener(DatasourceEditor editor) {
        this.editor = editor;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        LookupPickerField viewNameField = (LookupPickerField) editor.form.getField("viewName");
        // Returns quietly when the form has no viewName field or the picker has no editView
        // action.
        if (viewNameField == null) {
            return;
        }
        Button btnEdit = viewNameField.getActionButton("editView");
        if (btnEdit != null) {
            String viewName = (String) event.getProperty().getValue();
            // For example, a blank value or _base disables the button, while any other name
            // enables it.
            btnEdit.setEnabled(StringUtils.isNotBlank(viewName) && 
                    !"_minimal".equals(viewName) && 
                    !"_local".equals(viewName) &&
                    !"_base".equals(viewName));
        }
    }

}
