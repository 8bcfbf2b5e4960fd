/*
 * Emits a bare @Embedded for attributes flagged embedded that are not the id. It also provides
 * isEmbeddedField, which both override handlers reuse as their first test.
 */
package com.telsaria.studio.backend.annotation.handler;

import com.telsaria.studio.backend.annotation.AnnotationHandler;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.EntityDescriptor;
import com.telsaria.studio.common.model.Project;

import java.util.Arrays;
import java.util.List;

public class EmbeddedHandler extends AnnotationHandler {

    public static final String ANNOTATION_NAME = "Embedded";

    public static boolean isEmbeddedField(EntityAttribute a) {
        // Excluding ids leaves embedded id attributes to EmbeddedIdHandler, so an attribute gets
        // at most one of @Embedded and @EmbeddedId.
        return a.isEmbedded() && !a.isId();
    }

    @Override
    public boolean isApplicable(EntityAttribute a, EntityDescriptor ed, Project project) {
        return isEmbeddedField(a);
    }

    @Override
    public String getAnnotationName(EntityAttribute entityModelAttribute) {
        return ANNOTATION_NAME;
    }

    @Override
    public List<String> getImports(EntityAttribute entityModelAttribute) {
        return Arrays.asList(
                "javax.persistence.Embedded"
        );
    }
}
