/*
 * Adds the parameterless @Composition marker to attributes whose mapping type is COMPOSITION,
 * importing it from a package outside javax.persistence.
 */
package com.telsaria.studio.backend.annotation.handler;

import com.telsaria.studio.backend.annotation.AnnotationHandler;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.EntityDescriptor;
import com.telsaria.studio.common.model.MappingType;
import com.telsaria.studio.common.model.Project;

import java.util.Arrays;
import java.util.List;

public class CompositionHandler extends AnnotationHandler {

    public static final String ANNOTATION_NAME = "Composition";

    @Override
    public boolean isApplicable(EntityAttribute a, EntityDescriptor ed, Project project) {
        // Only the mapping type is tested here. AnnotationUtils.isAssociation also accepts
        // COMPOSITION, so the same attribute can also receive join-column annotations from other
        // handlers.
        return a.getMappingType() == MappingType.COMPOSITION;
    }

    @Override
    public String getAnnotationName(EntityAttribute entityModelAttribute) {
        return ANNOTATION_NAME;
    }

    @Override
    public List<String> getImports(EntityAttribute entityModelAttribute) {
        return Arrays.asList(
                "com.telsaria.chile.core.annotations.Composition"
        );
    }
}
