/*
 * Emits the @Composition annotation for any property whose mapping type is COMPOSITION. No
 * parameters are set here, and the applicability check ignores the entity and the project.
 */
package com.telsaria.studio.backend.annotations.mapping;

import com.telsaria.studio.backend.annotations.AnnotationGenerator;
import com.telsaria.studio.common.model.MappingType;
import com.telsaria.studio.common.model.ModelEntity;
import com.telsaria.studio.common.model.ModelProperty;
import com.telsaria.studio.common.model.Project;

import java.util.Arrays;
import java.util.List;

public class CompositionAnnotation extends AnnotationGenerator {

    public static final String COMPOSITION_NAME = "Composition";

    @Override
    public boolean isApplicable(ModelProperty property,
                                ModelEntity entity,
                                Project project) {
        // Only the mapping type decides, so a composition mapping qualifies whatever the
        // property's other flags are.
        return property.getMappingType() == MappingType.COMPOSITION;
    }

    @Override
    public String getAnnotationName(ModelProperty property) {
        return COMPOSITION_NAME;
    }

    @Override
    public List<String> getImports(ModelProperty property) {
        return Arrays.asList("com.telsaria.chile.core.annotations.Composition");
    }

}
