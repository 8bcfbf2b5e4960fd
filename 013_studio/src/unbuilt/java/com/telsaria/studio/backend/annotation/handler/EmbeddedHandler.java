/*
 * Emits a bare @Embedded on embedded properties that are not ids, and exposes that test for the
 * override handlers.
 */
package com.telsaria.studio.backend.annotation.handler;

import com.telsaria.studio.backend.annotation.AnnotationHandler;
import com.telsaria.studio.common.model.ClassMetadata;
import com.telsaria.studio.common.model.MetaPropertyInfo;
import com.telsaria.studio.common.model.Project;

import java.util.Arrays;
import java.util.List;

public class EmbeddedHandler extends AnnotationHandler {

    public static final String ANNOTATION_NAME = "Embedded";

    public static boolean isEmbeddedAttribute(MetaPropertyInfo property) {
        // Embedded ids are excluded here and picked up by EmbeddedIdHandler instead.
        // AttributeOverridesHandler and AssociationOverridesHandler also require this test to hold
        // before adding their blocks.
        return property.isEmbedded() && !property.isId();
    }

    @Override
    public boolean isApplicable(MetaPropertyInfo property, ClassMetadata entity, Project project) {
        return EmbeddedHandler.isEmbeddedAttribute(property);
    }

    @Override
    public String getName(MetaPropertyInfo property) {
        return ANNOTATION_NAME;
    }

    @Override
    public List<String> getImports(MetaPropertyInfo property) {
        return Arrays.asList("javax.persistence." + ANNOTATION_NAME);
    }
}
