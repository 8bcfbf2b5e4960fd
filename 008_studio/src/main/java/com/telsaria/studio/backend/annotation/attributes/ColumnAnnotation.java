/*
 * Emits the plain JPA @Column, with the shared column parameters, for attributes that pass the
 * common column test and for which isClass is false.
 */
package com.telsaria.studio.backend.annotation.attributes;

import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Project;

import java.util.Arrays;
import java.util.List;

public class ColumnAnnotation extends AbstractColumnAnnotation {
    public static final String columnName = "Column";

    @Override
    public boolean isApplicable(EntityAttribute attribute, Entity entity, Project science) {
        // Both conditions must hold. Because isColumnApplicable checks the column name, an
        // attribute without one gets no @Column.
        return isColumnApplicable(attribute, entity)
                && !attribute.isClass();
    }

    @Override
    public String getName(EntityAttribute attribute) {
        return columnName;
    }

    @Override
    public List<String> getClassNames(EntityAttribute attribute) {
        return Arrays.asList("javax.persistence.Column");
    }

}
