/*
 * Offers the attribute names an Image component can bind to, by scanning every attribute of the
 * given entity. It keeps byte-array attributes and references to the entity named exactly
 * "sys$FileDescriptor", and returns the names sorted.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.backend.model.Datatypes;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.base.BaseEntity;
import com.telsaria.studio.ui.sd.layout.gui.impl.Image;
import com.intellij.openapi.project.Project;
import com.vaadin.ui.Component;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class ImageDatasourcePropertyComponentProperty extends DatasourcePropertyComponentProperty {
    public ImageDatasourcePropertyComponentProperty() {
        // Registers the "property" key with no default value, applicable to Image components.
        super("property", null, Image.class);
    }

    @Override
    public Set<String> getSuitableAttributes(Entity entity, Component component, Project project) {
        // The TreeSet sorts names alphabetically and collapses duplicates.
        Set<String> result = new TreeSet<>();
        // The double cast through a raw List is unchecked, so element types are only checked as
        // each attribute is used.
        for (EntityAttribute attribute : (List<EntityAttribute>) (List) entity.getAllAttributes()) {
            Datatype datatype = attribute.getType();
            if(Datatypes.BasicDatatype.ByteArray == datatype) {
                result.add(attribute.getName());
            } else if( datatype instanceof BaseEntity) {
                String entityFqn = ((BaseEntity) datatype).getName();
                if ("sys$FileDescriptor".equals(entityFqn)) {
                    result.add(attribute.getName());
                }
            }
        }
        return result;
    }
}
