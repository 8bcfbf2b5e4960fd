/*
 * Emits @Column, with parameters from ColumnHandler.getAttributes, for a persistent column
 * attribute whose isClass is false.
 */
package com.telsaria.studio.backend.annotation.handler;

import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.EntityDescriptor;
import com.telsaria.studio.common.model.Project;

import java.util.Arrays;
import java.util.List;

public class ColumnAnnotationHandler extends ColumnHandler {

    public static final String ANNOTATION_NAME = "Column";

    @Override
    public boolean isApplicable(EntityAttribute a, EntityDescriptor ed, Project project) {
        // Requires isColumn, so embedded or transient attributes, attributes with a blank column,
        // and attributes of non-persistent entities never get @Column here.
        return isColumn(a, ed) && !a.isClass();
    }

    @Override
    public String getAnnotationName(EntityAttribute entityModelAttribute) {
        return ANNOTATION_NAME;
    }

    @Override
    public List<String> getImports(EntityAttribute entityModelAttribute) {
        return Arrays.asList(
                "javax.persistence.Column"
        );
    }
}
