/*
 * Produces @Column, with parameters from BaseColumnHandler, for a property that has a mapped
 * column and for which isClass is false.
 */
package com.telsaria.studio.backend.annotation.handler;

import com.telsaria.studio.common.model.ClassMetadata;
import com.telsaria.studio.common.model.MetaPropertyInfo;
import com.telsaria.studio.common.model.Project;

import java.util.Arrays;
import java.util.List;

public class ColumnHandler extends BaseColumnHandler {

    public static final String ANNOTATION_NAME = "Column";

    @Override
    public boolean isApplicable(MetaPropertyInfo property, ClassMetadata entity, Project project) {
        // Shares isColumnMapped with JoinColumnHandler and LobHandler, so a String column with no
        // length can carry both @Column and @Lob.
        return isColumnMapped(property, entity) && !property.isClass();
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
