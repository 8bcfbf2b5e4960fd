/*
 * Marks the version attribute of a versioned entity with javax.persistence Version, importing only
 * that annotation.
 */
package com.telsaria.studio.backend.annotation.handler;

import com.telsaria.studio.backend.annotation.AnnotationHandler;
import com.telsaria.studio.common.model.BuiltInDataType;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.EntityDescriptor;
import com.telsaria.studio.common.model.Project;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class VersionHandler extends AnnotationHandler {

    public static final String VERSION_ANNOTATION = "Version";

    @Override
    public boolean isApplicable(EntityAttribute attribute, EntityDescriptor entity, Project app) {
        // All three checks must hold: the entity is versioned, the attribute is named exactly
        // version (a null name compares without error), and its type is the
        // BuiltInDataType.Integer instance itself, compared by identity.
        return entity.isVersioned() && Objects.equals(attribute.getName(), "version")
                && attribute.getType() == BuiltInDataType.Integer;
    }

    @Override
    public String getAnnotationName(EntityAttribute attribute) {
        return VERSION_ANNOTATION;
    }

    @Override
    public List<String> getImports(EntityAttribute attribute) {
        return Collections.singletonList("javax.persistence.Version");
    }
}
