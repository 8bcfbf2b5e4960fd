/*
 * Emits a bare @EmbeddedId on a property that is both embedded and an id. That is the case
 * EmbeddedHandler.isEmbeddedAttribute excludes, so an embedded property gets one of the two, never
 * both.
 */
package com.telsaria.studio.backend.annotation.handler;

import com.telsaria.studio.backend.annotation.AnnotationHandler;
import com.telsaria.studio.common.model.ClassMetadata;
import com.telsaria.studio.common.model.MetaPropertyInfo;
import com.telsaria.studio.common.model.Project;

import java.util.Collections;
import java.util.List;

public class EmbeddedIdHandler extends AnnotationHandler {

    public static final String ANNOTATION_NAME = "EmbeddedId";

    @Override
    public boolean isApplicable(MetaPropertyInfo property, ClassMetadata entity, Project project) {
        return property.isEmbedded() && property.isId();
    }

    @Override
    public String getName(MetaPropertyInfo property) {
        return ANNOTATION_NAME;
    }

    @Override
    public List<String> getImports(MetaPropertyInfo property) {
        // A single import, since the annotation takes no parameters.
        return Collections.singletonList("javax.persistence." + ANNOTATION_NAME);
    }
}
