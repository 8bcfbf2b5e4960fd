/*
 * Emits @JoinColumn, with BaseColumnHandler's parameters, on the owning side of a single-valued
 * relation whose target class has no composite key.
 */
package com.telsaria.studio.backend.annotation.handler;

import com.telsaria.studio.backend.annotation.AnnotationUtils;
import com.telsaria.studio.common.model.Cardinality;
import com.telsaria.studio.common.model.ClassMetadata;
import com.telsaria.studio.common.model.MetaPropertyInfo;
import com.telsaria.studio.common.model.Project;

import java.util.Arrays;
import java.util.List;

public class JoinColumnHandler extends BaseColumnHandler {

    public static final String ANNOTATION_NAME = "JoinColumn";

    @Override
    public boolean isApplicable(MetaPropertyInfo property, ClassMetadata entity, Project project) {
        // The instanceof test guards the cast to ClassMetadata that follows it. Since isRelation
        // holds, getParams never adds nullable = false, so a mandatory many-to-one with column
        // A_ID renders @JoinColumn(name = "A_ID").
        return isColumnMapped(property, entity) && AnnotationUtils.isRelation(property) && property.getType() instanceof ClassMetadata &&
                ((ClassMetadata) property.getType()).getCompKeyType() == null && (
                property.getCardinality() == Cardinality.MANY_TO_ONE
                        || (property.getCardinality() == Cardinality.ONE_TO_ONE && property.isOwner()));
    }

    @Override
    public String getName(MetaPropertyInfo property) {
        return ANNOTATION_NAME;
    }

    @Override
    public List<String> getImports(MetaPropertyInfo property) {
        return Arrays.asList("javax.persistence." + ANNOTATION_NAME);
    }
}
