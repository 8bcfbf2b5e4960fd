/*
 * Emits the JPA @Transient annotation for transient properties that create a field.
 */
package com.telsaria.studio.backend.annotations.mapping;

import com.telsaria.studio.backend.annotations.AnnotationGenerator;
import com.telsaria.studio.common.model.ModelEntity;
import com.telsaria.studio.common.model.ModelProperty;
import com.telsaria.studio.common.model.Project;

import java.util.Arrays;
import java.util.List;

public class TransientAnnotation extends AnnotationGenerator {

    public static final String TRANSIENT_NAME = "Transient";

    @Override
    public boolean isApplicable(ModelProperty property, ModelEntity entity, Project project) {
        // A transient meta property qualifies only on a persistent entity, and a non-meta
        // transient property qualifies on any entity. isCreateField returning false excludes both.
        return property.isTransient()
                && (!property.isMetaProperty() || !entity.isNonPersistent())
                && property.isCreateField();
    }

    @Override
    public String getAnnotationName(ModelProperty property) {
        return TRANSIENT_NAME;
    }

    @Override
    public List<String> getImports(ModelProperty property) {
        return Arrays.asList("javax.persistence.Transient");
    }
}
