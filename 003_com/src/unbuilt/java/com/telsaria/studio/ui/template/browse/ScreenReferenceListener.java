/*
 * When a screen is chosen, fills the editor's "descriptorName" field with "ext-" followed by the
 * file name of the screen's reference without its extension. For example, a reference ending in
 * "browse.xml" gives "ext-browse".
 */
package com.telsaria.studio.ui.template.browse;

import com.google.common.io.Files;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.TemplateProperty;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.vaadin.data.Property;
import com.vaadin.ui.Field;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

class ScreenReferenceListener implements Property.ValueChangeListener {

    final DynamicPropertiesLayout owner;

    ScreenReferenceListener(DynamicPropertiesLayout owner) {
        this.owner = owner;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        Object value = event.getProperty().getValue();
        // The instanceof test also rules out null, and any value that is not a Screen is ignored.
        if (value == null || !(value instanceof Screen)) return;

        Field descriptorNameField = null;
        // Scans the editor's fields in turn for the first property coded "descriptorName";
        // templates without one are left untouched.
        for (Map.Entry<TemplateProperty, Field> entry : owner.editor.fieldsByProperty.entrySet()) {
            if ("descriptorName".equals(entry.getKey().getCode())) {
                descriptorNameField = entry.getValue();
                break;
            }
        }
        if (descriptorNameField == null) return;
        String reference = ((Screen) value).getReference();
        // A blank reference would yield just "ext-", so it is skipped.
        if (StringUtils.isBlank(reference)) return;
        String nameWithoutExtension = Files.getNameWithoutExtension(reference);

        FormHelper.setPropertyValue(descriptorNameField, "ext-" + nameWithoutExtension);
    }
}
