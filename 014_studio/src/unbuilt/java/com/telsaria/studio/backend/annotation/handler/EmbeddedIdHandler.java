/*
 * Emits @EmbeddedId for an attribute that is both embedded and the id. Among embedded attributes,
 * this test is the exact complement of EmbeddedHandler.isEmbeddedField.
 */
package com.telsaria.studio.backend.annotation.handler;

import com.telsaria.studio.backend.annotation.AnnotationHandler;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.EntityDescriptor;
import com.telsaria.studio.common.model.Project;

import java.util.Collections;
import java.util.List;

public class EmbeddedIdHandler extends AnnotationHandler {

    public static final String ANNOTATION_NAME = "EmbeddedId";

    @Override
    public boolean isApplicable(EntityAttribute a, EntityDescriptor ed, Project project) {
        // getAttributes is inherited and returns an empty map, so the output is always the bare
        // @EmbeddedId.
        return a.isEmbedded() && a.isId();
    }

    @Override
    public String getAnnotationName(EntityAttribute entityModelAttribute) {
        return ANNOTATION_NAME;
    }

    @Override
    public List<String> getImports(EntityAttribute entityModelAttribute) {
        return Collections.singletonList("javax.persistence.EmbeddedId");
    }
}
