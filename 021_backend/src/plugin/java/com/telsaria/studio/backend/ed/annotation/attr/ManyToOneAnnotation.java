/*
 * Decides when the many-to-one annotation applies to an attribute. The inherited base class
 * supplies the shared insert condition and every other behaviour.
 */
package com.telsaria.studio.backend.ed.annotation.attr;

import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.EntityAttribute.Cardinality;

public class ManyToOneAnnotation extends AbstractCardinalityAnnotation {

    /**
     * The entity argument is ignored, so the attribute alone decides.
     */
    @Override
    public boolean isInsert(EntityAttribute attribute, Entity entity) {
        // Adds the many-to-one check to the shared insert condition.
        return insertCondition(attribute)
                && attribute.getCardinality() == Cardinality.MANY_TO_ONE;
    }
}
