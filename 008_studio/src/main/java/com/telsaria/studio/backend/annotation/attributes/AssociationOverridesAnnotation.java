/*
 * Renders @AssociationOverrides for an embedded, non-id attribute, using the overrides map
 * obtained with getAttributeOverrides(true) and producing one @AssociationOverride with a single
 * @JoinColumn per entry. Everything else is reused from AttributeOverridesAnnotation, including
 * isEnabled, which reports false.
 */
package com.telsaria.studio.backend.annotation.attributes;

import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Project;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class AssociationOverridesAnnotation extends AttributeOverridesAnnotation {
    public static final String associationOverridesName = "AssociationOverrides";

    @Override
    public boolean isApplicable(EntityAttribute attribute, Entity entity, Project science) {
        return EmbeddedAnnotation.isEmbeddedNonId(attribute)
                && !attribute.getAttributeOverrides(true).isEmpty();
    }

    @Override
    public String toAnnotation(EntityAttribute attribute) {
        StringBuilder sb = new StringBuilder();
        sb.append("@").append(associationOverridesName).append("({\n");
        int i = 0;
        Map<String, String> overrides = attribute.getAttributeOverrides(true);
        int n = overrides.size();
        // Entries are separated by commas, with none after the last. Each line gets four spaces
        // here plus four more from associationOverride.
        for (Map.Entry<String, String> e : overrides.entrySet()) {
            sb.append("    ").append(associationOverride(e.getKey(), e.getValue()));
            if (++i != n) {
                sb.append(',');
            }
            sb.append('\n');
        }
        sb.append("    })");
        return sb.toString();
    }

    public static String associationOverride(String property, String column) {
        // The key becomes the property name and the value the join column name. For example,
        // ("customer", "CUST_ID") gives @AssociationOverride(name = "customer", joinColumns =
        // @JoinColumn(name = "CUST_ID")).
        return String.format("    @AssociationOverride(name = \"%s\", joinColumns = @JoinColumn(name = \"%s\"))", property, column);
    }

    @Override
    public String getName(EntityAttribute attribute) {
        return associationOverridesName;
    }

    @Override
    public List<String> getClassNames(EntityAttribute attribute) {
        return Arrays.asList(
                "javax.persistence.AssociationOverrides",
                "javax.persistence.AssociationOverride",
                "javax.persistence.JoinColumn");
    }

}
