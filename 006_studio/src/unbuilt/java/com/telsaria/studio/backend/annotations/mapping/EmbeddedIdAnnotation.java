/*
 * Emits the JPA @EmbeddedId annotation for a property that is both embedded and the id. Among
 * embedded properties this is the exact complement of EmbeddedAnnotation, so each embedded
 * property gets one of the two and never both.
 */
package com.telsaria.studio.backend.annotations.mapping;

import com.telsaria.studio.backend.annotations.AnnotationGenerator;
import com.telsaria.studio.common.model.ModelEntity;
import com.telsaria.studio.common.model.ModelProperty;
import com.telsaria.studio.common.model.Project;

import java.util.Collections;
import java.util.List;

public class EmbeddedIdAnnotation extends AnnotationGenerator {

    public static final String EMBEDDED_ID_NAME = "EmbeddedId";

    @Override
    public boolean isApplicable(ModelProperty property,
                                ModelEntity entity,
                                Project project) {
        // Both flags are required, so a non-embedded id property gets nothing from this generator.
        return property.isEmbedded() && property.isId();
    }

    @Override
    public String getAnnotationName(ModelProperty property) {
        return EMBEDDED_ID_NAME;
    }

    @Override
    public List<String> getImports(ModelProperty property) {
        return Collections.singletonList("javax.persistence.EmbeddedId");
    }
}
