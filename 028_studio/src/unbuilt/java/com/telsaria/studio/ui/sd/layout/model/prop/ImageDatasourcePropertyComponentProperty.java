/*
 * Suggests an Image's datasource "property" from the entity's attributes that can hold image data.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.backend.model.Datatypes;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.base.BaseEntity;
import com.telsaria.studio.ui.sd.layout.gui.impl.Image;
import com.vaadin.ui.Component;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class ImageDatasourcePropertyComponentProperty extends DatasourcePropertyComponentProperty {
    public ImageDatasourcePropertyComponentProperty() {
        super("property", null, Image.class);
    }

    /**
     * Accepts byte-array attributes and references to the entity named "sys$FileDescriptor". The
     * names go into a TreeSet, so the options come out sorted alphabetically and without
     * duplicates, whatever order getAllAttributes returns.
     */
    @Override
    protected Set<Object> getSuitableAttributes(Entity entity, Component component) {
        Set<Object> options = new TreeSet<>();
        // The raw List cast lets the attribute list be iterated as EntityAttribute.
        for (EntityAttribute attribute : (List<EntityAttribute>) (List) entity.getAllAttributes()) {
            Datatype type = attribute.getType();
            if (Datatypes.BasicDatatype.ByteArray == type ||
                    type instanceof BaseEntity && "sys$FileDescriptor".equals(((BaseEntity) type).getName())) {
                options.add(attribute.getName());
            }
        }

        return options;
    }
}
