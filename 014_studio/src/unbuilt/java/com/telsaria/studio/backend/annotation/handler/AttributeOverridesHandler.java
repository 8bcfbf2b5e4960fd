/*
 * Renders an @AttributeOverrides block for an embedded, non-id attribute from the map that
 * getOverrides(false) returns. Each key is the overridden attribute name and each value the column
 * name. isSingle returns false, and toAnnotation builds the text itself instead of using the base
 * parameter map.
 */
package com.telsaria.studio.backend.annotation.handler;

import com.telsaria.studio.backend.annotation.AnnotationHandler;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.EntityDescriptor;
import com.telsaria.studio.common.model.Project;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class AttributeOverridesHandler extends AnnotationHandler {

    public static final String ANNOTATION_NAME = "AttributeOverrides";

    @Override
    public boolean isApplicable(EntityAttribute a, EntityDescriptor ed, Project project) {
        // Applies only when there is at least one override, so the rendered block is never empty.
        return EmbeddedHandler.isEmbeddedField(a) && !a.getOverrides(false).isEmpty();
    }

    @Override
    public boolean isSingle() {
        return false;
    }

    @Override
    public String toAnnotation(EntityAttribute a) {
        StringBuilder sb = new StringBuilder();
        // A counter compared against the map size puts a comma after every entry but the last.
        // Example: a single entry {k: v} gives one @AttributeOverride(name = "k", column =
        // @Column(name = "v")) line with no trailing comma, followed by }).
        sb.append("@").append(ANNOTATION_NAME).append("({\n");
        int count = 0;
        Map<String, String> attributeOverrides = a.getOverrides(false);
        int size = attributeOverrides.size();
        for (Map.Entry<String, String> entry : attributeOverrides.entrySet()) {
            sb.append("    ").append(formatAttributeOverride(entry.getKey(), entry.getValue()));
            if (++count != size)
                sb.append(',');
            sb.append('\n');
        }
        sb.append("    })");
        return sb.toString();
    }

    public static String formatAttributeOverride(String a, String b) {
        return String.format("    @AttributeOverride(name = \"%s\", column = @Column(name = \"%s\"))", a, b);
    }

    @Override
    public String getAnnotationName(EntityAttribute entityModelAttribute) {
        return ANNOTATION_NAME;
    }

    @Override
    public List<String> getImports(EntityAttribute entityModelAttribute) {
        return Arrays.asList(
                "javax.persistence.AttributeOverrides",
                "javax.persistence.AttributeOverride",
                "javax.persistence.Column"
        );
    }
}
