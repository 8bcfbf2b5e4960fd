/*
 * Emits the OpenJPA Persistent annotation on UUID attributes mapped to a column, but only in
 * projects whose base group is not a platform group. Parameters and order are inherited, so the
 * annotation is bare unless unknown params exist.
 */
package com.telsaria.studio.backend.annotation.attributes;

import com.telsaria.studio.backend.annotations.AnnotationMapper;
import com.telsaria.studio.backend.project.ProjectGroupUtils;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.JavaDatatype;
import com.telsaria.studio.common.model.Project;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class PersistentAnnotation extends AnnotationMapper {

    public static final String ANNOTATION_NAME = "Persistent";

    @Override
    public boolean isApplicable(EntityAttribute attribute, Entity entity, Project project) {
        return !ProjectGroupUtils.isPlatformGroup(project.getBaseProjectsGroup())
                && isPersistentUuidColumn(attribute);
    }

    @Override
    public String getName(EntityAttribute attribute) {
        return ANNOTATION_NAME;
    }

    @Override
    public List<String> getClassNames(EntityAttribute attribute) {
        return Arrays.asList(
                "org.apache.openjpa.persistence.Persistent"
        );
    }

    private boolean isPersistentUuidColumn(EntityAttribute attribute) {
        // All four checks must hold: the type's fqn equals the UUID datatype's, the attribute is
        // persistent, it is not transient, and its column name is not blank.
        return JavaDatatype.UUID.getFqn().equals(attribute.getType().getFqn())
                && attribute.isPersistent() && !attribute.isTransient()
                && StringUtils.isNotBlank(attribute.getColumn());
    }
}
