/*
 * Emits a bare @Id on the id attribute, but only when IdTypeResolver reports the entity's id type
 * as STRING.
 */
package com.telsaria.studio.backend.annotation.handler;

import com.telsaria.studio.backend.entity.ColumnType;
import com.telsaria.studio.backend.entity.IdTypeResolver;
import com.telsaria.studio.backend.annotation.AnnotationHandler;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.EntityDescriptor;
import com.telsaria.studio.common.model.Project;

import java.util.Arrays;
import java.util.List;

public class IdHandler extends AnnotationHandler {

    public static final String ANNOTATION_NAME = "Id";

    @Override
    public boolean isApplicable(EntityAttribute a, EntityDescriptor ed, Project project) {
        // The id type is resolved from the descriptor ed, not from the attribute. For any other id
        // type, this handler emits nothing, even on the id attribute.
        return IdTypeResolver.getIdType(ed) == ColumnType.STRING && a.isId();
    }

    @Override
    public String getAnnotationName(EntityAttribute entityModelAttribute) {
        return ANNOTATION_NAME;
    }

    @Override
    public List<String> getImports(EntityAttribute entityModelAttribute) {
        return Arrays.asList(
                "javax.persistence.Id"
        );
    }
}
