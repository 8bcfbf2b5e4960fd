/*
 * Emits the one-to-one association annotation only when the attribute has a cardinality and that
 * cardinality is ONE_TO_ONE. All other behaviour comes from AbstractAssociationAnnotation.
 */
package com.telsaria.studio.backend.annotation.attributes;

import com.telsaria.studio.common.model.EntityAttribute.Cardinality;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Project;

public class OneToOneAnnotation extends AbstractAssociationAnnotation {

    @Override
    public boolean isApplicable(EntityAttribute attribute, Entity entity, Project project) {
        return hasCardinality(attribute) && attribute.getCardinality() == Cardinality.ONE_TO_ONE;
    }
}
