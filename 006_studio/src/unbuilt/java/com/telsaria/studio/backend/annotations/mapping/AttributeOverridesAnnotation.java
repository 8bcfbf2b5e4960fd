/*
 * Generates the JPA @AttributeOverrides annotation for an embedded, non-id property, with one
 * @AttributeOverride naming a @Column for each entry of getOverrides(false). The
 * association-override subclass reuses this applicability check, render loop and import pattern.
 * isEnabled reports false for both classes.
 */
package com.telsaria.studio.backend.annotations.mapping;

import com.telsaria.studio.backend.annotations.AnnotationGenerator;
import com.telsaria.studio.common.model.ModelEntity;
import com.telsaria.studio.common.model.ModelProperty;
import com.telsaria.studio.common.model.Project;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class AttributeOverridesAnnotation extends AnnotationGenerator {

    public static final String ATTRIBUTE_OVERRIDES_NAME = "AttributeOverrides";

    @Override
    public boolean isApplicable(ModelProperty property, ModelEntity entity, Project project) {
        // An embedded id or an empty override map gets no annotation, so the render loop always
        // has at least one entry when reached through this check.
        return EmbeddedAnnotation.isEmbeddedNonId(property) && !property.getOverrides(false).isEmpty();
    }

    @Override
    public boolean isEnabled() {
        // Returns a constant false. AssociationOverridesAnnotation does not override this method,
        // so it inherits the same answer.
        return false;
    }

    @Override
    public String renderAnnotation(ModelProperty property) {
        StringBuilder sb = new StringBuilder();
        sb.append("@").append(ATTRIBUTE_OVERRIDES_NAME)
          .append("({").append("\n");
        int i = 0;
        final Map<String, String> overrides = property.getOverrides(false);
        int size = overrides.size();
        for (Map.Entry<String, String> entry : overrides.entrySet()) {
            sb.append("    ")
              .append(formatAttributeOverride(entry.getKey(), entry.getValue()));
            // A comma is added only while the incremented counter is below size. For three
            // entries, commas follow the first and second lines but not the third, and every line
            // ends with a newline.
            if (++i != size) {
                sb.append(',');
            }
            sb.append('\n');
        }
        sb.append("    })");
        return sb.toString();
    }

    public static String formatAttributeOverride(String key, String value) {
        // Together with the four spaces appended by the loop, each override line starts with eight
        // spaces.
        return String.format("    @AttributeOverride(name = \"%s\", column = @Column(name = \"%s\"))", key, value);
    }

    @Override
    public String getAnnotationName(ModelProperty property) {
        return ATTRIBUTE_OVERRIDES_NAME;
    }

    @Override
    public List<String> getImports(ModelProperty property) {
        return Arrays.asList("javax.persistence.AttributeOverrides",
                "javax.persistence.AttributeOverride", "javax.persistence.Column");
    }
}
