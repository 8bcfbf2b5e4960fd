/*
 * Listens for value changes on a file-reference field. When the new value is a SourceFile with a
 * non-blank reference, it writes a derived name into the sibling field whose property code is
 * descriptorName, which it finds by searching the owner layout's fields map.
 */
package com.telsaria.studio.ui.template.lookup;

import com.google.common.io.Files;
import com.telsaria.studio.common.model.SourceFile;
import com.telsaria.studio.common.model.TemplateProperty;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.template.browse.TemplatePropertiesLayout.DynamicPropertiesLayout;
import com.vaadin.data.Property;
import com.vaadin.ui.Field;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

// Fills the "descriptorName" property from the name of the selected file reference
class DescriptorExtListener implements Property.ValueChangeListener {
    /**
     * Layout whose owner holds the fields map that is searched on every change.
     */
    final DynamicPropertiesLayout owner;

    DescriptorExtListener(DynamicPropertiesLayout owner) {
        this.owner = owner;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        Object value = event.getProperty().getValue();
        // Null values and values that are not SourceFile leave the descriptor field untouched.
        if(value == null || !(value instanceof SourceFile))
            return;
        Field field = null;
        for(Map.Entry entry: owner.getOwner().fields.entrySet()){
            if ("descriptorName".equals(((TemplateProperty) entry.getKey()).getCode())) {
                field = (Field) entry.getValue();
                break;
            }
        }

        // If no property has the descriptorName code, the event is ignored.
        if(field == null)
            return;

        String ref = ((SourceFile)value).getReference();

        if(StringUtils.isBlank(ref))
            return;

        // Strips both the directory and the extension: a reference "views/order.xml" yields
        // "order", so the field receives "ext-order".
        String fileName = Files.getNameWithoutExtension(ref);

        FormHelper.setPropertyValue(field, "ext-" + fileName);
    }
}
