/*
 * Supplies the OpenJPA @Persistent annotation for a UUID property that is persistent, not
 * transient and mapped to a non-blank column. It applies only when
 * VersionUtils.isAfter5999Snapshot is false for the project's base projects group. getParams is
 * not overridden.
 */
package com.telsaria.studio.backend.annotation.handler;

import com.telsaria.studio.backend.annotation.AnnotationHandler;
import com.telsaria.studio.backend.project.VersionUtils;
import com.telsaria.studio.common.model.DataType;
import com.telsaria.studio.common.model.MetaPropertyInfo;
import com.telsaria.studio.common.model.ClassMetadata;
import com.telsaria.studio.common.model.Project;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Generates a code for @Persistent annotation
 */
public class PersistentGenerator extends AnnotationHandler {

    public static final String NAME = "Persistent";

    @Override
    public boolean isApplicable(MetaPropertyInfo property, ClassMetadata classMetadata, Project project) {
        return !VersionUtils.isAfter5999Snapshot(project.getBaseProjectsGroup()) && isPersistentUuidColumn(property);
    }

    @Override
    public String getName(MetaPropertyInfo property) {
        return NAME;
    }

    @Override
    public List<String> getImports(MetaPropertyInfo property) {
        return Arrays.asList("org.apache.openjpa.persistence.Persistent");
    }

    private boolean isPersistentUuidColumn(MetaPropertyInfo property) {
        // The type is matched by FQN rather than by identity, so any type whose FQN equals that of
        // DataType.UUID qualifies.
        return DataType.UUID.getFqn().equals(property.getType().getFqn())
                && property.isPersistent()
                && !property.isTransient()
                && StringUtils.isNotBlank(property.getColumn());
    }
}
