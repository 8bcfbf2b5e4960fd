/*
 * Emits a bare @Composition on every property whose mapping kind is COMPOSITION, with no
 * parameters because getParams is not overridden.
 */
package com.telsaria.studio.backend.annotation.handler;

import com.telsaria.studio.backend.annotation.AnnotationHandler;
import com.telsaria.studio.common.model.ClassMetadata;
import com.telsaria.studio.common.model.MetaPropertyInfo;
import com.telsaria.studio.common.model.PropertyKind;
import com.telsaria.studio.common.model.Project;

import java.util.Arrays;
import java.util.List;

public class CompositionHandler extends AnnotationHandler {
    public static final String ANNOTATION_NAME = "Composition";

    @Override
    public boolean isApplicable(MetaPropertyInfo property, ClassMetadata entity, Project project) {
        return property.getMappingType() == PropertyKind.COMPOSITION;
    }

    @Override
    public String getName(MetaPropertyInfo property) {
        return ANNOTATION_NAME;
    }

    @Override
    public List<String> getImports(MetaPropertyInfo property) {
        // Imported from the project's own core annotations package rather than javax.persistence.
        // AnnotationUtils.isRelation also treats COMPOSITION as a relation, so these properties
        // can get other relation annotations too.
        return Arrays.asList("com.telsaria.chile.core.annotations." + ANNOTATION_NAME);
    }
}
