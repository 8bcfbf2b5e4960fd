/*
 * Refreshes the editor after the key field of a field form changes. It reapplies the
 * type-dependent field visibility for the new attribute name in that form. It then redraws the
 * table rows so the generated key label shows the new value.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.telsaria.studio.ui.common.vaadin.StudioForm;
import com.vaadin.data.Property;

class PropertyFieldChangeListener implements Property.ValueChangeListener {
    private final StudioForm form;

    final FieldGroupFieldsEditor editor;

    public PropertyFieldChangeListener(FieldGroupFieldsEditor editor, StudioForm form) {
        this.editor = editor;
        this.form = form;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        String fieldId = (String) event.getProperty().getValue();
        editor.updateDynamicProperties(form, fieldId);
        editor.table.refreshRowCache();
    }
}
