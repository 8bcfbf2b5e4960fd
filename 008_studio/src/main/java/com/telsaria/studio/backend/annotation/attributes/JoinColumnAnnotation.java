/*
 * Adds JPA @JoinColumn, with the shared column parameters, to references to entities without a
 * composite key type on the side that holds the column.
 */
package com.telsaria.studio.backend.annotation.attributes;

import com.telsaria.studio.backend.ed.annotation.AnnotationHelper;
import com.telsaria.studio.common.model.EntityAttribute.Cardinality;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Project;

import java.util.Arrays;
import java.util.List;

public class JoinColumnAnnotation extends AbstractColumnAnnotation {
    public static final String joinColumnName = "JoinColumn";

    @Override
    public boolean isApplicable(EntityAttribute attribute, Entity entity, Project science) {
        // All of these must hold: the common column test, an entity reference whose type has no
        // composite key type, and either many-to-one or the owning side of one-to-one. Because
        // isEntity is required, the inherited nullable = false is never written here.
        return isColumnApplicable(attribute, entity)
                && AnnotationHelper.isEntity(attribute)
                && attribute.getType() instanceof Entity
                && (((Entity) attribute.getType()).getCompKeyType() == null)
                && (attribute.getCardinality() == Cardinality.MANY_TO_ONE
                || ((attribute.getCardinality() == Cardinality.ONE_TO_ONE)
                && attribute.isOwner()));
    }

    @Override
    public String getName(EntityAttribute attribute) {
        return joinColumnName;
    }

    @Override
    public List<String> getClassNames(EntityAttribute attribute) {
        return Arrays.asList("javax.persistence.JoinColumn");
    }

}
