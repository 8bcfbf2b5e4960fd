/*
 * Emits OpenJPA's @Persistent annotation for persistent UUID properties that have a column. It is
 * skipped when ProjectGroupUtils reports the project's base-projects group as a base projects
 * group.
 */
package com.telsaria.studio.backend.annotations.mapping;

import com.telsaria.studio.backend.annotations.AnnotationGenerator;
import com.telsaria.studio.backend.project.ProjectGroupUtils;
import com.telsaria.studio.common.model.ModelEntity;
import com.telsaria.studio.common.model.ModelProperty;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.StandardDataType;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class PersistentAnnotation extends AnnotationGenerator {

    public static final String PERSISTENT_NAME = "Persistent";

    @Override
    public boolean isApplicable(ModelProperty property,
                                ModelEntity entity,
                                Project project) {
        return !ProjectGroupUtils.isBaseProjectsGroup(project.getBaseProjectsGroup())
                && isPersistentUuidColumn(property);
    }

    @Override
    public String getAnnotationName(ModelProperty property) {
        return PERSISTENT_NAME;
    }

    @Override
    public List<String> getImports(ModelProperty property) {
        return Arrays.asList("org.apache.openjpa.persistence.Persistent");
    }

    private boolean isPersistentUuidColumn(ModelProperty property) {
        // Compares fully qualified names rather than enum constants, so any data type whose FQN
        // equals the UUID type's qualifies. All four conditions must hold, so a UUID property with
        // a blank column gets nothing.
        return StandardDataType.UUID.getFqn().equals(property.getType().getFqn())
            && property.isPersistent()
            && !property.isTransient()
            && StringUtils.isNotBlank(property.getColumn());
    }
}
