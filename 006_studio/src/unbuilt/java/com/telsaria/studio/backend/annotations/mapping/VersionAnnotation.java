/*
 * Emits the JPA @Version annotation on an entity's version field.
 */
package com.telsaria.studio.backend.annotations.mapping;

import com.telsaria.studio.backend.annotations.AnnotationGenerator;
import com.telsaria.studio.common.model.ModelEntity;
import com.telsaria.studio.common.model.ModelProperty;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.StandardDataType;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class VersionAnnotation extends AnnotationGenerator {

    public static final String VERSION_NAME = "Version";

    @Override
    public boolean isApplicable(ModelProperty property,
                                ModelEntity entity,
                                Project project) {
        // All three checks must hold: the entity is versioned, the property is named exactly
        // "version" (compared null-safely by Objects.equals), and its type is Integer. A Long
        // version property gets nothing.
        return entity.isVersioned()
                && Objects.equals(property.getName(), "version")
                && property.getType() == StandardDataType.Integer;
    }

    @Override
    public String getAnnotationName(ModelProperty property) {
        return VERSION_NAME;
    }

    @Override
    public List<String> getImports(ModelProperty property) {
        return Collections.singletonList("javax.persistence.Version");
    }
}
