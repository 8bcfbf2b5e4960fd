/*
 * Emits a bare @Lob on a column-mapped String property that has no length set.
 */
package com.telsaria.studio.backend.annotation.handler;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.annotation.AnnotationHandler;
import com.telsaria.studio.common.model.ClassMetadata;
import com.telsaria.studio.common.model.DataType;
import com.telsaria.studio.common.model.MetaPropertyInfo;
import com.telsaria.studio.common.model.Project;

import java.util.Arrays;
import java.util.List;

public class LobHandler extends AnnotationHandler {

    public static final String ANNOTATION_NAME = "Lob";

    @Override
    public boolean isApplicable(MetaPropertyInfo property, ClassMetadata entity, Project project) {
        // Works with BaseColumnHandler's length rule: a null or empty length gives @Lob and no
        // length parameter. An explicit "255" gives neither, and "100" gives length = 100 without
        // @Lob.
        return BaseColumnHandler.isColumnMapped(property, entity) && Strings.isNullOrEmpty(property.getLength())
                && property.getType() == DataType.String;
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
