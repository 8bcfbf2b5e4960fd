/*
 * Renders a multi-line @AssociationOverrides block for an embedded, non-id property, with one
 * @AssociationOverride and a nested @JoinColumn for each entry of
 * property.filterAttributeOverrides(true). It inherits isStandalone false from
 * AttributeOverridesHandler, which handles the entries selected with false. It replaces the
 * inherited render, so getParams plays no part.
 */
package com.telsaria.studio.backend.annotation.handler;

import static java.lang.String.format;

import com.telsaria.studio.common.model.MetaPropertyInfo;
import com.telsaria.studio.common.model.ClassMetadata;
import com.telsaria.studio.common.model.Project;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class AssociationOverridesHandler extends AttributeOverridesHandler {

    public static final String ANNOTATION_NAME2 = "AssociationOverrides";

    @Override
    public boolean isApplicable(MetaPropertyInfo property, ClassMetadata entity, Project project) {
        return EmbeddedHandler.isEmbeddedAttribute(property)
                && !property.filterAttributeOverrides(true).isEmpty();
    }

    @Override
    public String render(MetaPropertyInfo property) {
        StringBuilder sb = new StringBuilder();
        sb.append("@").append(ANNOTATION_NAME2).append("({\n");
        int i = 0;
        // This is the same map the applicability check tested, so the block is not empty once
        // isApplicable has held. With entries a→A_ID and b→B_ID, the body is two lines indented
        // eight spaces, and the first ends in a comma.
        Map<String, String> overrides = property.filterAttributeOverrides(true);
        int size = overrides.size();
        for (Map.Entry<String, String> entry : overrides.entrySet()) {
            sb.append("    ").append(formatAssociationOverride(entry.getKey(), entry.getValue()));
            if (++i != size) {
                sb.append(',');
            }
            sb.append('\n');
        }
        sb.append("    })");
        return sb.toString();
    }

    public static String formatAssociationOverride(String name, String columnName) {
        return format("    @AssociationOverride(name = \"%s\", joinColumns = @JoinColumn(name = \"%s\"))", name, columnName);
    }

    @Override
    public String getName(MetaPropertyInfo property) {
        return ANNOTATION_NAME2;
    }

    @Override
    public List<String> getImports(MetaPropertyInfo property) {
        return Arrays.asList("javax.persistence." + ANNOTATION_NAME2,
                "javax.persistence.AssociationOverride",
                "javax.persistence.JoinColumn");
    }
}
