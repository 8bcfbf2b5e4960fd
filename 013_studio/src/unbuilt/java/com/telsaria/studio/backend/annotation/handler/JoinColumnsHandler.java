/*
 * Renders a multi-line @JoinColumns block, with one @JoinColumn for each entry of
 * property.getJoinColumns(), on the owning side of a single-valued relation when isCompKeyType
 * holds. Unlike JoinColumnHandler, it does not call isColumnMapped. It replaces the base render,
 * so getParams plays no part.
 */
package com.telsaria.studio.backend.annotation.handler;

import static java.lang.String.format;

import com.telsaria.studio.backend.annotation.AnnotationHandler;
import com.telsaria.studio.backend.annotation.AnnotationUtils;
import com.telsaria.studio.common.model.Cardinality;
import com.telsaria.studio.common.model.ClassMetadata;
import com.telsaria.studio.common.model.MetaPropertyInfo;
import com.telsaria.studio.common.model.Project;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class JoinColumnsHandler extends AnnotationHandler {

    public static final String ANNOTATION_NAME = "JoinColumns";

    @Override
    public boolean isApplicable(MetaPropertyInfo property, ClassMetadata entity, Project project) {
        return AnnotationUtils.isRelation(property) && property.isCompKeyType() && (property.getCardinality() == Cardinality.MANY_TO_ONE
                || (property.getCardinality() == Cardinality.ONE_TO_ONE && property.isOwner()));
    }

    @Override
    public boolean isStandalone() {
        return false;
    }

    @Override
    public String render(MetaPropertyInfo property) {
        StringBuilder sb = new StringBuilder();
        sb.append("@").append(ANNOTATION_NAME).append("({\n");
        int i = 0;
        // Each key becomes name and each value referencedColumnName. Entries A_ID→ID and
        // A_CODE→CODE yield two lines indented eight spaces, the first ending in a comma, then the
        // closing "    })". An empty map leaves only the opening and closing lines.
        Map<String, String> joinColumns = property.getJoinColumns();
        int size = joinColumns.size();
        for (Map.Entry<String, String> entry : joinColumns.entrySet()) {
            sb.append("    ").append(formatJoinColumn(entry.getKey(), entry.getValue()));
            if (++i != size) {
                sb.append(',');
            }
            sb.append('\n');
        }
        sb.append("    })");
        return sb.toString();
    }

    /**
     * Adds its own four spaces of indent on top of the four that render puts in front.
     */
    public static String formatJoinColumn(String name, String referencedColumnName) {
        return format("    @JoinColumn(name = \"%s\", referencedColumnName = \"%s\")", name, referencedColumnName);
    }

    @Override
    public String getName(MetaPropertyInfo property) {
        return ANNOTATION_NAME;
    }

    @Override
    public List<String> getImports(MetaPropertyInfo property) {
        return Arrays.asList("javax.persistence." + ANNOTATION_NAME, "javax.persistence.JoinColumn");
    }
}
