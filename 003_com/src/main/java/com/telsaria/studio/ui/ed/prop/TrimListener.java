/*
 * Strips leading and trailing whitespace from a string property each time it changes, writing the
 * trimmed text back through FormHelper.
 */
package com.telsaria.studio.ui.ed.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.vaadin.data.Property;

class TrimListener implements Property.ValueChangeListener {
    final EntityPropertiesPanel panel;

    TrimListener(EntityPropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        String val = (String) event.getProperty().getValue();
        if (val != null) {
            String valTrimmed = Strings.nullToEmpty(val).trim();
            // The write-back raises another change event, which stops here because the trimmed
            // text already equals itself. Read-only properties are left as they are.
            if (!valTrimmed.equals(val) && (!event.getProperty().isReadOnly())) {
                FormHelper.setPropertyValue(event.getProperty(), valTrimmed);
            }
        }
    }
}
