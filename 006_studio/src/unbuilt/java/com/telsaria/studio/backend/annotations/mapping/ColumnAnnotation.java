/*
 * Emits the JPA @Column annotation for properties that map to a column and are not class-typed.
 * Its parameters come from ColumnAttributesBase.
 */
package com.telsaria.studio.backend.annotations.mapping;

import com.telsaria.studio.common.model.ModelEntity;
import com.telsaria.studio.common.model.ModelProperty;
import com.telsaria.studio.common.model.Project;

import java.util.Arrays;
import java.util.List;

public class ColumnAnnotation extends ColumnAttributesBase {

    public static final String COLUMN_NAME = "Column";

    @Override
    public boolean isApplicable(ModelProperty property,
                                ModelEntity entity,
                                Project project) {
        // isColumnMappable excludes embedded and transient properties, properties of
        // non-persistent entities, and blank column names. isClass also excludes class-typed
        // properties.
        return isColumnMappable(property, entity) && !property.isClass();
    }

    @Override
    public String getAnnotationName(ModelProperty property) {
        return COLUMN_NAME;
    }

    @Override
    public List<String> getImports(ModelProperty property) {
        return Arrays.asList("javax.persistence.Column");
    }
}
