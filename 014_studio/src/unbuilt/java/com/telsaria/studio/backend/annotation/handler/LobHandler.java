/*
 * Emits a bare @Lob on a persistent column attribute of type String that has no length set.
 */
package com.telsaria.studio.backend.annotation.handler;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.annotation.AnnotationHandler;
import com.telsaria.studio.common.model.DataType2;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.EntityDescriptor;
import com.telsaria.studio.common.model.Project;

import java.util.Arrays;
import java.util.List;

public class LobHandler extends AnnotationHandler {

    public static final String ANNOTATION_NAME = "Lob";

    @Override
    public boolean isApplicable(EntityAttribute a, EntityDescriptor ed, Project project) {
        // A String column with any length, including 255, gets no @Lob. With no length, the column
        // gets @Lob and can also get @Column from ColumnAnnotationHandler, which then writes no
        // length parameter.
        return ColumnHandler.isColumn(a, ed) &&
                Strings.isNullOrEmpty(a.getLength()) &&
                a.getType() == DataType2.String;
    }

    @Override
    public String getAnnotationName(EntityAttribute entityModelAttribute) {
        return ANNOTATION_NAME;
    }

    @Override
    public List<String> getImports(EntityAttribute entityModelAttribute) {
        return Arrays.asList(
                "javax.persistence.Lob"
        );
    }
}
