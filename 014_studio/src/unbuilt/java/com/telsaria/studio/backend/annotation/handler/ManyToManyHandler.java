/*
 * Marks many-to-many relations, inheriting the parameters, imports and annotation name (the
 * cardinality's presentable name) from RelationHandler.
 */
package com.telsaria.studio.backend.annotation.handler;

import com.telsaria.studio.common.model.Cardinality;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.EntityDescriptor;
import com.telsaria.studio.common.model.Project;

public class ManyToManyHandler extends RelationHandler {

    @Override
    public boolean isApplicable(EntityAttribute a, EntityDescriptor ed, Project project) {
        return RelationHandler.isRelation(a) && a.getCardinality() == Cardinality.MANY_TO_MANY;
    }
}
