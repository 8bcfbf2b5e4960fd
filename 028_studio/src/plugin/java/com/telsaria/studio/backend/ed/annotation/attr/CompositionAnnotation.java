/*
 * Marks an attribute with the Composition annotation, with no params, whenever its mapping type is
 * COMPOSITION.
 */
package com.telsaria.studio.backend.ed.annotation.attr;

import com.telsaria.studio.backend.ed.annotation.Annotation;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;

import java.util.Collections;
import java.util.List;

public class CompositionAnnotation extends Annotation {

    public static final String NAME = "Composition";

    @Override
    public boolean isInsert(EntityAttribute attribute, Entity entity) {
        // Only the mapping type is tested, so cardinality and persistence settings do not affect
        // insertion.
        return attribute.getMappingType() == EntityAttribute.MappingType.COMPOSITION;
    }

    @Override
    public String getFqn(EntityAttribute attribute) {
        return "com.telsaria.chile.core.annotations.Composition";
    }

    @Override
    public String getName(EntityAttribute attribute) {
        return NAME;
    }

    @Override
    public List<String> getImports(EntityAttribute attribute) {
        return Collections.singletonList("com.telsaria.chile.core.annotations.Composition");
    }
}
