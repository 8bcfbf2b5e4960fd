/*
 * Picks persistent relation properties whose cardinality is one-to-many; everything except this
 * applicability test is inherited from BaseRelationHandler.
 */
package com.telsaria.studio.backend.annotation.handler;

import com.telsaria.studio.common.model.MetaPropertyInfo;
import com.telsaria.studio.common.model.ClassMetadata;
import com.telsaria.studio.common.model.Cardinality;
import com.telsaria.studio.common.model.Project;

/**
 * Generates a code for @OneToMany annotation
 */
public class OneToManyGenerator extends BaseRelationHandler {

    @Override
    public boolean isApplicable(MetaPropertyInfo property, ClassMetadata classMetadata, Project project) {
        return isPersistentRelation(property) && property.getCardinality() == Cardinality.ONE_TO_MANY;
    }
}
