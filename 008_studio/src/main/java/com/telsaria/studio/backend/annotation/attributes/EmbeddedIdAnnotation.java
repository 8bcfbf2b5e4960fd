/*
 * Adds JPA @EmbeddedId to attributes that are both embedded and ids. Among embedded attributes
 * this is the complement of EmbeddedAnnotation's test, so the two never apply to the same
 * attribute.
 */
package com.telsaria.studio.backend.annotation.attributes;

import com.telsaria.studio.backend.annotations.AnnotationMapper;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Project;

import java.util.Collections;
import java.util.List;

public class EmbeddedIdAnnotation extends AnnotationMapper {
    public static final String embeddedIdName = "EmbeddedId";

    @Override
    public boolean isApplicable(EntityAttribute attribute, Entity entity, Project science) {
        return attribute.isEmbedded()
                && attribute.isId();
    }

    @Override
    public String getName(EntityAttribute attribute) {
        return embeddedIdName;
    }

    @Override
    public List<String> getClassNames(EntityAttribute attribute) {
        return Collections.singletonList("javax.persistence.EmbeddedId");
    }

}
