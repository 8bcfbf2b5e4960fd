/*
 * Renders a multi-line @AttributeOverrides block for an embedded, non-id property, with one
 * @AttributeOverride and a nested @Column for each entry of
 * property.filterAttributeOverrides(false). isApplicable and render read the same map, so the
 * block is produced only when it has at least one entry.
 */
package com.telsaria.studio.backend.annotation.handler;

import static java.lang.String.format;

import com.telsaria.studio.backend.annotation.AnnotationHandler;
import com.telsaria.studio.common.model.MetaPropertyInfo;
import com.telsaria.studio.common.model.ClassMetadata;
import com.telsaria.studio.common.model.Project;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class AttributeOverridesHandler extends AnnotationHandler {

    public static final String ANNOTATION_NAME = "AttributeOverrides";

    @Override
    public boolean isApplicable(MetaPropertyInfo property, ClassMetadata entity, Project project) {
        return EmbeddedHandler.isEmbeddedAttribute(property)
                && !property.filterAttributeOverrides(false).isEmpty();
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
        Map<String, String> overrides = property.filterAttributeOverrides(false);
        int size = overrides.size();
        for (Map.Entry<String, String> entry : overrides.entrySet()) {
            sb.append("    ").append(formatAttributeOverride(entry.getKey(), entry.getValue()));
            // Counting up to size puts a comma after every entry but the last. Each line gets
            // eight spaces of indent, four added here and four from formatAttributeOverride, e.g.
            // @AttributeOverride(name = "street", column = @Column(name = "STREET")).
            if (++i != size) {
                sb.append(',');
            }
            sb.append('\n');
        }
        sb.append("    })");
        return sb.toString();
    }

    public static String formatAttributeOverride(String name, String columnName) {
        return format("    @AttributeOverride(name = \"%s\", column = @Column(name = \"%s\"))", name, columnName);
    }

    @Override
    public String getName(MetaPropertyInfo property) {
        return ANNOTATION_NAME;
    }

    @Override
    public List<String> getImports(MetaPropertyInfo property) {
        return Arrays.asList("javax.persistence." + ANNOTATION_NAME, "javax.persistence.AttributeOverride", "javax.persistence.Column");
    }
}
