/*
 * Marks attributes whose mapping type is COMPOSITION with a Composition annotation, which has no
 * parameters of its own here and is imported from the fixed package shown.
 */
package com.telsaria.studio.backend.ed.annotation.attr;

import com.telsaria.studio.backend.ed.annotation.Annotation;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Project;

import java.util.Arrays;
import java.util.List;

public class CompositionAnnotation extends Annotation {

    public static final String NAME = "Composition";

    @Override
    public boolean isInsert(EntityAttribute attribute, Entity entity, Project project) {
        // Any other mapping type, including null, leaves the attribute without this annotation.
        return attribute.getMappingType() == EntityAttribute.MappingType.COMPOSITION;
    }

    @Override
    public String getName(EntityAttribute attribute) {
        return NAME;
    }

    @Override
    public List<String> getImports(EntityAttribute attribute) {
        return Arrays.asList("com.telsaria.chile.core.annotations.Composition");
    }
}
