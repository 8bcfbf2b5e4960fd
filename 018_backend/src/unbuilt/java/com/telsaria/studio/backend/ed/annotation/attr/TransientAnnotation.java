/*
 * Adds the JPA Transient annotation to transient attributes that are to get a generated field.
 */
package com.telsaria.studio.backend.ed.annotation.attr;

import com.telsaria.studio.backend.ed.annotation.Annotation;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;

import java.util.Arrays;
import java.util.List;

public class TransientAnnotation extends Annotation {

    public static final String NAME = "Transient";

    @Override
    public boolean isInsert(EntityAttribute attribute, Entity entity) {
        // A meta property on a non-persistent entity is left out. A transient meta property on a
        // persistent entity, or any transient attribute that is not a meta property, still
        // qualifies.
        return attribute.isTransient() &&
                (!attribute.isMetaProperty() || !entity.isNonPersistent()) &&
                attribute.isCreateField();
    }

    @Override
    public String getName(EntityAttribute attribute) {
        return NAME;
    }

    @Override
    public List<String> getImports(EntityAttribute attribute) {
        return Arrays.asList("javax.persistence.Transient");
    }
}
