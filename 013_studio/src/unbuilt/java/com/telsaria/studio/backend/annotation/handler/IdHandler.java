/*
 * Emits a bare @Id on the id property, but only for entities whose id type
 * IdEntities.resolveIdType reports as STRING.
 */
package com.telsaria.studio.backend.annotation.handler;

import com.telsaria.studio.backend.entity.IdEntities;
import com.telsaria.studio.backend.entity.IdType;
import com.telsaria.studio.backend.annotation.AnnotationHandler;
import com.telsaria.studio.common.model.ClassMetadata;
import com.telsaria.studio.common.model.MetaPropertyInfo;
import com.telsaria.studio.common.model.Project;

import java.util.Arrays;
import java.util.List;

public class IdHandler extends AnnotationHandler {

    public static final String ANNOTATION_NAME = "Id";

    @Override
    public boolean isApplicable(MetaPropertyInfo property, ClassMetadata entity, Project project) {
        // The id type is resolved from the entity before isId is checked, so this lookup runs for
        // every property tested. Entities with any other id type get no @Id from this handler.
        return IdEntities.resolveIdType(entity) == IdType.STRING && property.isId();
    }

    @Override
    public String getName(MetaPropertyInfo property) {
        return ANNOTATION_NAME;
    }

    @Override
    public List<String> getImports(MetaPropertyInfo property) {
        return Arrays.asList("javax.persistence." + ANNOTATION_NAME);
    }
}
