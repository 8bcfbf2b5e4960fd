/*
 * Lets the designer bind an Image component to an entity attribute that can hold image data. The
 * inherited datasource logic supplies the entity; this class narrows which attributes are offered
 * and repaints its field when one sibling property changes.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.common.model.Datatypes;
import com.telsaria.studio.common.model.DataType;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.base.BaseEntity;
import com.telsaria.studio.ui.sd.layout.gui.impl.Image;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.vaadin.ui.Component;
import com.vaadin.ui.Field;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ImageDatasourcePropertyComponentProperty extends DatasourcePropertyComponentProperty {

    /**
     * Registers the "property" attribute with no default value, applicable to Image components
     * only.
     */
    public ImageDatasourcePropertyComponentProperty() {
        super("property", null, Image.class);
    }

    @Override
    protected Map<Object, String> getSuitableAttributes(Entity entity, Component component) {
        // A TreeMap keeps the choices sorted by attribute name; each key and its label are the
        // same name.
        Map<Object, String> options = new TreeMap<>();
        for (EntityAttribute entityAttribute : entity.getAllAttributes()) {
            DataType dataType = entityAttribute.getType();
            // Accepts raw byte arrays and references to the sys$FileDescriptor entity; every other
            // type is left out, so an entity with neither yields an empty map.
            if (Datatypes.BasicDatatype.ByteArray == dataType
                    || (dataType instanceof BaseEntity && "sys$FileDescriptor".equals(((BaseEntity) dataType).getName()))) {
                options.put(entityAttribute.getName(), entityAttribute.getName());
            }
        }
        return options;
    }

    @Override
    public void otherPropertyChanged(ComponentProperty otherProperty, Object otherValue, Field valueField, Component component, Screen screen) {
        super.otherPropertyChanged(otherProperty, otherValue, valueField, component, screen);
        // The parent handles the change first; a change of the resource view resource property
        // then only asks Vaadin to repaint this field.
        if (otherProperty instanceof ResourceViewResourceComponentProperty) {
            valueField.markAsDirty();
        }
    }
}
