/*
 * Emits @JoinColumn with ColumnHandler's parameters for a single-column to-one association. The
 * attribute must be a persistent column, an association or composition, and typed by an entity
 * descriptor without a composite key. It must also be either many-to-one or an owning one-to-one.
 */
package com.telsaria.studio.backend.annotation.handler;

import com.telsaria.studio.backend.annotation.AnnotationUtils;
import com.telsaria.studio.common.model.Cardinality;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.EntityDescriptor;
import com.telsaria.studio.common.model.Project;

import java.util.Arrays;
import java.util.List;

public class JoinColumnHandler extends ColumnHandler {

    public static final String ANNOTATION_NAME = "JoinColumn";

    @Override
    public boolean isApplicable(EntityAttribute a, EntityDescriptor ed, Project project) {
        // Attributes whose target has a composite key fall to JoinColumnsHandler, and a non-owning
        // one-to-one gets no join column. nullable is never emitted here, because ColumnHandler
        // skips it for associations.
        return isColumn(a, ed) && AnnotationUtils.isAssociation(a) &&
                a.getType() instanceof EntityDescriptor &&
                ((EntityDescriptor) a.getType()).getCompKeyType() == null &&
                (a.getCardinality() == Cardinality.MANY_TO_ONE ||
                        a.getCardinality() == Cardinality.ONE_TO_ONE && a.isOwner());
    }

    @Override
    public String getAnnotationName(EntityAttribute entityModelAttribute) {
        return ANNOTATION_NAME;
    }

    @Override
    public List<String> getImports(EntityAttribute entityModelAttribute) {
        return Arrays.asList(
                "javax.persistence.JoinColumn"
        );
    }
}
