package com.telsaria.studio.backend.ed.annotation.attr;

import com.telsaria.studio.backend.ed.annotation.AnnotationHelper;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Project;

import java.util.Arrays;
import java.util.List;

/**
 * The column of a reference. Parameters come from AbstractColumnAnnotation.
 */
public class JoinColumnAnnotation extends AbstractColumnAnnotation {

    public static final String NAME = "JoinColumn";

    /**
     * Many-to-one always qualifies, one-to-one only on the owner side. A reference to an entity with
     * a composite key gets JoinColumnsAnnotation instead.
     */
    @Override
    public boolean isInsert(EntityAttribute attribute, Entity entity, Project project) {
        return insertCondition(attribute, entity)
                && AnnotationHelper.isEntity(attribute)
                && attribute.getType() instanceof Entity
                && !attribute.isCompKeyType()
                && (attribute.getCardinality() == EntityAttribute.Cardinality.MANY_TO_ONE
                || (attribute.getCardinality() == EntityAttribute.Cardinality.ONE_TO_ONE
                && attribute.isOwner()));
    }

    @Override
    public String getName(EntityAttribute attribute) {
        return NAME;
    }

    @Override
    public List<String> getImports(EntityAttribute attribute) {
        return Arrays.asList("javax.persistence.JoinColumn");
    }
}
