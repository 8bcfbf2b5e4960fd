/*
 * Inserts the cardinality annotation only for relation attributes that pass insertCondition and
 * have ONE_TO_ONE cardinality.
 */
package com.telsaria.studio.backend.ed.annotation.attr;

import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Project;

public class OneToOneAnnotation extends AbstractCardinalityAnnotation {

    @Override
    public boolean isInsert(EntityAttribute attribute, Entity entity, Project project) {
        return insertCondition(attribute)
                && attribute.getCardinality() == EntityAttribute.Cardinality.ONE_TO_ONE;
    }
}
