/*
 * Handles persistent many-to-one relations; the name, the imports and the fetch, mappedBy and
 * optional parameters all come from BaseRelationHandler.
 */
package com.telsaria.studio.backend.annotation.handler;

import com.telsaria.studio.common.model.Cardinality;
import com.telsaria.studio.common.model.ClassMetadata;
import com.telsaria.studio.common.model.MetaPropertyInfo;
import com.telsaria.studio.common.model.Project;

public class ManyToOneHandler extends BaseRelationHandler {

    @Override
    public boolean isApplicable(MetaPropertyInfo property, ClassMetadata entity, Project project) {
        return isPersistentRelation(property) && property.getCardinality() == Cardinality.MANY_TO_ONE;
    }

}
