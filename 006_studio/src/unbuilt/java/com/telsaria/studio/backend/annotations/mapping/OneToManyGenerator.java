/*
 * Relation generator that applies only when the inherited isRelation check passes and the
 * property's cardinality is ONE_TO_MANY; everything else is inherited.
 */
package com.telsaria.studio.backend.annotations.mapping;

import com.telsaria.studio.common.model.Cardinality;
import com.telsaria.studio.common.model.ModelEntity;
import com.telsaria.studio.common.model.ModelProperty;
import com.telsaria.studio.common.model.Project;

public class OneToManyGenerator extends RelationGenerator {

    @Override
    public boolean isApplicable(ModelProperty property, ModelEntity entity, Project project) {
        return isRelation(property) && property.getCardinality() == Cardinality.ONE_TO_MANY;
    }

}
