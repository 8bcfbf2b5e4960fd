/*
 * Adds JPA @Id, with no parameters, to id attributes of entities whose style from EntityTypeUtils
 * is STRING; for entities of any other style this mapper adds nothing.
 */
package com.telsaria.studio.backend.annotation.attributes;

import com.telsaria.studio.backend.entity.EntityStyle;
import com.telsaria.studio.backend.entity.EntityTypeUtils;
import com.telsaria.studio.backend.annotations.AnnotationMapper;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Project;

import java.util.Arrays;
import java.util.List;

public class IdAnnotation extends AnnotationMapper {
    public static final String idName = "Id";

    @Override
    public boolean isApplicable(EntityAttribute attribute, Entity entity, Project science) {
        // Both the entity style and the attribute's id flag must match; an id attribute on an
        // entity of another style gets no @Id from here.
        return EntityTypeUtils.getStyle(entity) == EntityStyle.STRING
                && attribute.isId();
    }

    @Override
    public String getName(EntityAttribute attribute) {
        return idName;
    }

    @Override
    public List<String> getClassNames(EntityAttribute attribute) {
        return Arrays.asList("javax.persistence.Id");
    }

}
