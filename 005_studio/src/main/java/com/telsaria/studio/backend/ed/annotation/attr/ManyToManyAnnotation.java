/*
 * Applies the cardinality annotation only when the attribute is many-to-many, on top of the shared
 * AbstractCardinalityAnnotation condition; everything else is inherited.
 */
package com.telsaria.studio.backend.ed.annotation.attr;

import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Project;

public class ManyToManyAnnotation extends AbstractCardinalityAnnotation {

    @Override
    public boolean isInsert(EntityAttribute attribute, Entity entity, Project project) {
        return insertCondition(attribute)
                && attribute.getCardinality() == EntityAttribute.Cardinality.MANY_TO_MANY;
    }
}
