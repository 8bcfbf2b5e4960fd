/*
 * Renders the association-override block for an embedded, non-id attribute from the map that
 * getOverrides(true) returns. Each key becomes an override whose join column is named by the
 * value. The class inherits isSingle returning false from AttributeOverridesHandler, but replaces
 * its test, rendering, name and imports.
 */
package com.telsaria.studio.backend.annotation.handler;

import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.EntityDescriptor;
import com.telsaria.studio.common.model.Project;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class AssociationOverridesHandler extends AttributeOverridesHandler {

    public static final String ANNOTATION_NAME2 = "AssociationOverrides";

    @Override
    public boolean isApplicable(EntityAttribute a, EntityDescriptor ed, Project project) {
        return EmbeddedHandler.isEmbeddedField(a) && !a.getOverrides(true).isEmpty();
    }

    @Override
    public String toAnnotation(EntityAttribute a) {
        StringBuilder sb = new StringBuilder();
        // Each entry line gets four spaces here plus four more from formatOverride, and every
        // entry but the last gets a comma. Example: {a: x, b: y} gives @AssociationOverrides({,
        // then the a and b lines with a comma only after a, then the closing }).
        sb.append('@').append(ANNOTATION_NAME2).append("({\n");
        int count = 0;
        Map<String, String> associationOverrides = a.getOverrides(true);
        int size = associationOverrides.size();
        for (Map.Entry<String, String> entry : associationOverrides.entrySet()) {
            sb.append("    ").append(formatOverride(entry.getKey(), entry.getValue()));
            if (++count != size)
                sb.append(',');
            sb.append('\n');
        }
        sb.append("    })");
        return sb.toString();
    }

    public static String formatOverride(String a, String b) {
        return String.format("    @AssociationOverride(name = \"%s\", joinColumns = @JoinColumn(name = \"%s\"))", a, b);
    }

    @Override
    public String getAnnotationName(EntityAttribute entityModelAttribute) {
        return ANNOTATION_NAME2;
    }

    @Override
    public List<String> getImports(EntityAttribute entityModelAttribute) {
        return Arrays.asList(
                "javax.persistence.AssociationOverrides",
                "javax.persistence.AssociationOverride",
                "javax.persistence.JoinColumn"
        );
    }
}
