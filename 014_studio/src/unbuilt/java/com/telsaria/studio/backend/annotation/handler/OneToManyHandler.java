/*
 * Applies the inherited relation handling only to attributes whose cardinality is one-to-many.
 */
package com.telsaria.studio.backend.annotation.handler;

import com.telsaria.studio.common.model.Cardinality;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.EntityDescriptor;
import com.telsaria.studio.common.model.Project;

public class OneToManyHandler extends RelationHandler {

    /**
     * Both checks must pass; a relation with any other cardinality, or none, is left to the other
     * handlers.
     */
    @Override
    public boolean isApplicable(EntityAttribute attribute, EntityDescriptor entity, Project app) {
        return isRelation(attribute) && (attribute.getCardinality() == Cardinality.ONE_TO_MANY);
    }
}
