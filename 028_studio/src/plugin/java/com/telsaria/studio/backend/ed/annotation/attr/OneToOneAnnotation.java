/*
 * Decides when the one-to-one cardinality annotation is emitted: the shared insertCondition check
 * must pass and the attribute's cardinality must be ONE_TO_ONE.
 */
package com.telsaria.studio.backend.ed.annotation.attr;

import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.EntityAttribute.Cardinality;

public class OneToOneAnnotation extends AbstractCardinalityAnnotation {

    @Override
    public boolean isInsert(EntityAttribute attribute, Entity entity) {
        return insertCondition(attribute)
                && attribute.getCardinality() == Cardinality.ONE_TO_ONE;
    }

}
