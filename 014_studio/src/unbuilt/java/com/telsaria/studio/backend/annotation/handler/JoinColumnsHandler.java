/*
 * Renders @JoinColumns for a to-one association with a composite key, using the attribute's
 * join-column map. Each key is a local column name and each value the referenced column name.
 * isSingle is false, and toAnnotation builds the block itself.
 */
package com.telsaria.studio.backend.annotation.handler;

import com.telsaria.studio.backend.annotation.AnnotationHandler;
import com.telsaria.studio.backend.annotation.AnnotationUtils;
import com.telsaria.studio.common.model.Cardinality;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.EntityDescriptor;
import com.telsaria.studio.common.model.Project;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class JoinColumnsHandler extends AnnotationHandler {

    public static final String ANNOTATION_NAME = "JoinColumns";

    @Override
    public boolean isApplicable(EntityAttribute a, EntityDescriptor ed, Project project) {
        // Uses the same cardinality rule as JoinColumnHandler: many-to-one, or one-to-one only on
        // the owning side. An empty join-column map disables the handler, so an empty block is
        // never written.
        return AnnotationUtils.isAssociation(a) && a.isCompKeyType() && !a.getJoinColumns().isEmpty() &&
                (a.getCardinality() == Cardinality.MANY_TO_ONE ||
                        a.getCardinality() == Cardinality.ONE_TO_ONE && a.isOwner());
    }

    @Override
    public boolean isSingle() {
        return false;
    }

    @Override
    public String toAnnotation(EntityAttribute a) {
        StringBuilder sb = new StringBuilder();
        // Entries are emitted in the map's iteration order, each on its own line, with a comma
        // after all but the last. Example: {a: x} gives @JoinColumns({, then @JoinColumn(name =
        // "a", referencedColumnName = "x"), then }).
        sb.append("@").append(ANNOTATION_NAME).append("({\n");
        int count = 0;
        Map<String, String> joinColumns = a.getJoinColumns();
        int size = joinColumns.size();
        for (Map.Entry<String, String> entry : joinColumns.entrySet()) {
            sb.append("    ").append(formatJoinColumn(entry.getKey(), entry.getValue()));
            if (++count != size)
                sb.append(',');
            sb.append('\n');
        }
        sb.append("    })");
        return sb.toString();
    }

    public static String formatJoinColumn(String a, String b) {
        return String.format("    @JoinColumn(name = \"%s\", referencedColumnName = \"%s\")", a, b);
    }

    @Override
    public String getAnnotationName(EntityAttribute entityModelAttribute) {
        return ANNOTATION_NAME;
    }

    @Override
    public List<String> getImports(EntityAttribute entityModelAttribute) {
        return Arrays.asList(
                "javax.persistence.JoinColumns",
                "javax.persistence.JoinColumn"
        );
    }
}
