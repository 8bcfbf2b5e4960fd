/*
 * Adds the OpenJPA Persistent annotation to UUID attributes that are mapped to a column, but only
 * in projects whose base group is not EclipseLink-based.
 */
package com.telsaria.studio.backend.annotation.handler;

import com.telsaria.studio.backend.annotation.AnnotationHandler;
import com.telsaria.studio.backend.project.ProjectGroupUtils;
import com.telsaria.studio.common.model.BuiltInDataType;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.EntityDescriptor;
import com.telsaria.studio.common.model.Project;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class PersistentHandler extends AnnotationHandler {

    public static final String PERSISTENT_ANNOTATION = "Persistent";

    @Override
    public boolean isApplicable(EntityAttribute attribute, EntityDescriptor entity, Project app) {
        // The project check runs first, so column details are only inspected for projects that are
        // not EclipseLink-based.
        return !ProjectGroupUtils.isEclipseLinkBased(app.getBaseProjectsGroup())
                && hasPersistentUuidColumn(attribute);
    }

    @Override
    public String getAnnotationName(EntityAttribute attribute) {
        return PERSISTENT_ANNOTATION;
    }

    @Override
    public List<String> getImports(EntityAttribute attribute) {
        return Arrays.asList("org.apache.openjpa.persistence.Persistent");
    }

    private boolean hasPersistentUuidColumn(EntityAttribute attribute) {
        // The type is matched by fully qualified name against the built-in UUID. The attribute
        // must also be persistent, not transient, and have a non-blank column name; failing any
        // one of these skips the annotation.
        return BuiltInDataType.UUID.getFqn().equals(attribute.getType().getFqn())
                && attribute.isPersistent()
                && !attribute.isTransient()
                && StringUtils.isNotBlank(attribute.getColumn());
    }
}
