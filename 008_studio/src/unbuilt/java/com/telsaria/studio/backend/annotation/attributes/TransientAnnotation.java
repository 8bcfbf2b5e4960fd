/*
 * Emits the JPA Transient annotation for transient attributes, inheriting empty default
 * parameters.
 */
package com.telsaria.studio.backend.annotation.attributes;

import com.telsaria.studio.backend.entity.EntityUtils;
import com.telsaria.studio.backend.annotations.AnnotationMapper;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Project;

import java.util.Arrays;
import java.util.List;

public class TransientAnnotation extends AnnotationMapper {

    public static final String ANNOTATION_NAME = "Transient";

    @Override
    public boolean isApplicable(EntityAttribute attribute, Entity entity, Project project) {
        // A transient meta property is skipped only when its entity is non-persistent. Any other
        // transient attribute, meta property or not, gets the annotation.
        return attribute.isTransient() && (!attribute.isMetaProperty() || !EntityUtils.isNonPersistentEntity(entity));
    }

    @Override
    public String getName(EntityAttribute attribute) {
        return ANNOTATION_NAME;
    }

    @Override
    public List<String> getClassNames(EntityAttribute attribute) {
        return Arrays.asList(
                "javax.persistence.Transient"
        );
    }
}
