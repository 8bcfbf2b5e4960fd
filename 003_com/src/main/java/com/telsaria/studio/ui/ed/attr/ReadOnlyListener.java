/*
 * Ties the "readOnly" field to the changed boolean property. Only TRUE enables it, and false or
 * null disables it and forces its value to true.
 */
package com.telsaria.studio.ui.ed.attr;

import com.telsaria.studio.ui.common.PropertyChangeHandler;
import com.vaadin.data.Property;
import com.vaadin.ui.Field;

class ReadOnlyListener implements PropertyChangeHandler {

    final AttributePropertiesPanel editor;

    ReadOnlyListener(AttributePropertiesPanel editor) {
        this.editor = editor;
    }

    @Override
    public void onValueChange(Property property) {
        Field field = editor.props.getField("readOnly");
        if (field == null) {
            return;
        }

        boolean visible = Boolean.TRUE.equals(property.getValue());
        field.setEnabled(visible);

        if (!visible) {
            // A disabled field is pinned to true, so the attribute stays read-only whenever the
            // user cannot edit the flag.
            field.setValue(true);
        }
    }
}
