/*
 * Fills the descriptorName field when a screen to extend is chosen. The field is found by scanning
 * the panel's fieldsByProperty for that code, stopping at the first match, and its value becomes
 * "ext-" plus the screen reference's file name without extension. A value that is not a Screen, a
 * missing field or a blank reference changes nothing.
 */
package com.telsaria.studio.ui.palette.template;

import com.google.common.io.Files;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.TemplateProperty;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.vaadin.data.Property;
import com.vaadin.ui.Field;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

class ReferenceValueListener implements Property.ValueChangeListener {
    final DynamicPropertiesLayout owner;

    ReferenceValueListener(DynamicPropertiesLayout owner) {
        this.owner = owner;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        Object value = event.getProperty().getValue();

        if (value == null || !(value instanceof Screen)) {
            return;
        }
        Field field = null;
        for (Map.Entry<TemplateProperty, Field> entry : owner.owner.fieldsByProperty.entrySet()) {
            if ("descriptorName".equals(entry.getKey().getCode())) {
                field = entry.getValue();
                break;
            }
        }
        if (field == null) {
            return;
        }
        String reference = ((Screen) value).getReference();
        if (StringUtils.isBlank(reference)) {
            return;
        }
        // Example: a reference of screens/order-browse.xml gives the file name order-browse, so
        // the field is set to ext-order-browse.
        String fileName = Files.getNameWithoutExtension(reference);
        FormHelper.setPropertyValue(field, "ext-" + fileName);
    }
}
