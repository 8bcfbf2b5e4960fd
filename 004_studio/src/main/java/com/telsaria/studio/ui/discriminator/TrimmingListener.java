/*
 * Strips leading and trailing whitespace from a text property whenever its value changes, writing
 * the trimmed text back unless the property is read-only.
 */
package com.telsaria.studio.ui.discriminator;

import com.telsaria.studio.ui.ed.prop.EntityPropertiesPanel;
import com.google.common.base.Strings;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.vaadin.data.Property;

class TrimmingListener implements Property.ValueChangeListener {

    final EntityPropertiesPanel owner;

    TrimmingListener(EntityPropertiesPanel owner) {
        this.owner = owner;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        String oldText = (String) event.getProperty().getValue();
        if (oldText != null) {
            String possibleText = Strings.nullToEmpty(oldText).trim();
            // Writing back only when trimming changed the text ends the cycle, because the
            // resulting second change event sees already trimmed text.
            if (!possibleText.equals(oldText) && !event.getProperty().isReadOnly()) {
                FormHelper.setPropertyValue(event.getProperty(), possibleText);
            }
        }
    }
}
