/*
 * Generates the JPA @AssociationOverrides annotation for an embedded, non-id property, with one
 * @AssociationOverride carrying a @JoinColumn for each entry of the property's override map. It
 * extends the attribute-override generator and keeps its shape, its applicability rule and its
 * isEnabled result. It reads getOverrides(true), where the parent reads getOverrides(false).
 */
package com.telsaria.studio.backend.annotations.mapping;

import com.telsaria.studio.common.model.ModelEntity;
import com.telsaria.studio.common.model.ModelProperty;
import com.telsaria.studio.common.model.Project;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class AssociationOverridesAnnotation extends AttributeOverridesAnnotation {

    public static final String ASSOCIATION_OVERRIDES_NAME = "AssociationOverrides";

    @Override
    public boolean isApplicable(ModelProperty property, ModelEntity entity, Project project) {
        // Both conditions must hold, so an embedded id or an empty override map gets no
        // annotation, and renderAnnotation never emits an empty list here.
        return EmbeddedAnnotation.isEmbeddedNonId(property) && !property.getOverrides(true).isEmpty();
    }

    @Override
    public String renderAnnotation(ModelProperty property) {
        StringBuilder sb = new StringBuilder();
        sb.append("@").append(ASSOCIATION_OVERRIDES_NAME)
          .append("({").append("\n");

        int i = 0;
        final Map<String, String> overrides = property.getOverrides(true);
        int size = overrides.size();
        for (Map.Entry<String, String> entry : overrides.entrySet()) {
            sb.append("    ")
              .append(formatAssociationOverride(entry.getKey(), entry.getValue()));
            // The counter puts a comma after every entry but the last. With entries a->x and b->y,
            // the result is the opening line, then the a line ending in a comma, then the b line
            // with no comma, then "    })". Entry order follows the map's iteration order.
            if (++i != size) {
                sb.append(',');
            }
            sb.append('\n');
        }
        sb.append("    })");
        return sb.toString();
    }

    public static String formatAssociationOverride(String key, String value) {
        // The four spaces added in the loop plus the four in this format string give each override
        // line eight leading spaces.
        return String.format("    @AssociationOverride(name = \"%s\", joinColumns = @JoinColumn(name = \"%s\"))", key, value);
    }

    @Override
    public String getAnnotationName(ModelProperty property) {
        return ASSOCIATION_OVERRIDES_NAME;
    }

    @Override
    public List<String> getImports(ModelProperty property) {
        return Arrays.asList("javax.persistence.AssociationOverrides",
                "javax.persistence.AssociationOverride", "javax.persistence.JoinColumn");
    }
}
