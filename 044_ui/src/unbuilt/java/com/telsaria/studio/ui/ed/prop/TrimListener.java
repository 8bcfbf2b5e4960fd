/*
 * Trims leading and trailing whitespace from a text property whenever its value changes, writing
 * back only when trimming changed the value and the property is writable.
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
        String value = (String) event.getProperty().getValue();
        if (value != null) {
            String trimmedValue = Strings.nullToEmpty(value).trim();
            // A change caused by writing back the trimmed value stops here, since it has nothing
            // left to trim.
            if (!trimmedValue.equals(value)) {
                if (!event.getProperty().isReadOnly()) {
                    FormHelper.setPropertyValue(event.getProperty(), trimmedValue);
                }
            }
        }
    }

}
