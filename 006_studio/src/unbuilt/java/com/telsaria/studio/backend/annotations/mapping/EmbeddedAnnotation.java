/*
 * Emits the JPA @Embedded annotation for embedded properties that are not the id.
 */
package com.telsaria.studio.backend.annotations.mapping;

import com.telsaria.studio.backend.annotations.AnnotationGenerator;
import com.telsaria.studio.common.model.ModelEntity;
import com.telsaria.studio.common.model.ModelProperty;
import com.telsaria.studio.common.model.Project;

import java.util.Arrays;
import java.util.List;

public class EmbeddedAnnotation extends AnnotationGenerator {

    public static final String EMBEDDED_NAME = "Embedded";

    public static boolean isEmbeddedNonId(ModelProperty property) {
        return property.isEmbedded() && !property.isId();
    }

    @Override
    public boolean isApplicable(ModelProperty property,
                                ModelEntity entity,
                                Project project) {
        return isEmbeddedNonId(property);
    }

    @Override
    public String getAnnotationName(ModelProperty property) {
        return EMBEDDED_NAME;
    }

    @Override
    public List<String> getImports(ModelProperty property) {
        return Arrays.asList("javax.persistence.Embedded");
    }
}
