/*
 * Concrete column annotation that reuses the column parameters from AbstractColumnAnnotation and
 * adds one rule excluding attributes whose isClass flag is set.
 */
package com.telsaria.studio.backend.ed.annotation.attr;

import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Project;

import java.util.Arrays;
import java.util.List;

public class ColumnAnnotation extends AbstractColumnAnnotation {

    public static final String NAME = "Column";

    @Override
    public boolean isInsert(EntityAttribute attribute, Entity entity, Project project) {
        // The shared insert condition must hold and the attribute's isClass must be false.
        return insertCondition(attribute, entity)
                && !attribute.isClass();
    }

    @Override
    public String getName(EntityAttribute attribute) {
        return NAME;
    }

    @Override
    public List<String> getImports(EntityAttribute attribute) {
        return Arrays.asList("javax.persistence.Column");
    }
}
