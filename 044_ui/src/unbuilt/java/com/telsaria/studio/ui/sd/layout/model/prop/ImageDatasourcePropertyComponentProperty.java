/*
 * Narrows the attribute choices of an image component's "property" to attributes that can hold
 * image content. The override of the base class's attribute filter keeps byte-array attributes and
 * references to the entity named "sys$FileDescriptor". Property changes are handled by the base
 * class first, and a change to the resource property also marks the field dirty.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.backend.model.Datatypes;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.model.base.BaseEntity;
import com.telsaria.studio.ui.sd.layout.gui.impl.Image;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.vaadin.ui.Component;
import com.vaadin.ui.Field;

import java.util.Map;
import java.util.TreeMap;

public class ImageDatasourcePropertyComponentProperty extends DatasourcePropertyComponentProperty {

    public ImageDatasourcePropertyComponentProperty() {
        super("property", null, Image.class);
    }

    @Override
    protected Map<Object, String> getSuitableAttributes(Entity entity, Component component) {
        // The TreeMap sorts the options by attribute name, and each name serves as both key and
        // label.
        Map<Object, String> options = new TreeMap<>();

        for (EntityAttribute attribute : entity.getAllAttributes()) {
            Datatype attributeType = attribute.getType();
            // ByteArray is compared by identity with the basic datatype constant.
            if (Datatypes.BasicDatatype.ByteArray == attributeType) {
                options.put(attribute.getName(), attribute.getName());
            } else if (attributeType instanceof BaseEntity
                    && "sys$FileDescriptor".equals(((BaseEntity)attributeType).getName())) {
                options.put(attribute.getName(), attribute.getName());
            }
        }
        return options;
    }

    @Override
    public void otherPropertyChanged(ComponentProperty<?> property, Object value, Field f, Component component, Screen screen) {
        super.otherPropertyChanged(property, value, f, component, screen);
        if (property instanceof ResourceViewResourceComponentProperty) {
            // Vaadin's markAsDirty marks the field for repainting on the client after the resource
            // property has changed.
            f.markAsDirty();
        }
    }
}
