/*
 * Writes @AssociationOverrides for an embedded attribute using the map from
 * getAttributeOverrides(true), where the parent uses false. It reuses the parent's loop shape, but
 * each entry becomes an @AssociationOverride with a @JoinColumn. It inherits isModify returning
 * false.
 */
package com.telsaria.studio.backend.ed.annotation.attr;

import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class AssociationOverridesAnnotation extends AttributeOverridesAnnotation{

    public static final String NAME = "AssociationOverrides";

    @Override
    public boolean isInsert(EntityAttribute attribute, Entity entity) {
        return EmbeddedAnnotation.insertCondition(attribute) && !attribute.getAttributeOverrides(true).isEmpty();
    }

    @Override
    public String generate(EntityAttribute attribute) {
        StringBuilder sb = new StringBuilder();
        sb.append('@').append(NAME).append("({\n");
        // i counts the entries written, so a comma follows every entry except the last. With two
        // entries, only the first line gets a comma.
        int i = 0;
        Map<String, String> associationOverrides = attribute.getAttributeOverrides(true);
        int size = associationOverrides.size();
        for (Map.Entry<String, String> entry : associationOverrides.entrySet()) {
            sb.append("    ").append(generateAssotiationOverrideAnnotation(entry.getKey(), entry.getValue()));
            if (++i != size) {
                sb.append(',');
            }
            sb.append('\n');
        }
        sb.append("    })");
        return sb.toString();
    }

    public static String generateAssotiationOverrideAnnotation(String attributeName, String columnName) {
        return String.format("    @AssociationOverride(name = \"%s\", joinColumns = @JoinColumn(name = \"%s\"))",
                attributeName, columnName);

    }

    @Override
    public String getFqn(EntityAttribute attribute) {
        return "javax.persistence.AssociationOverrides";
    }

    @Override
    public String getName(EntityAttribute attribute) {
        return NAME;
    }

    @Override
    public List<String> getImports(EntityAttribute attribute) {
        // The nested annotations and the join column also need imports, so three names are
        // returned.
        return Arrays.asList("javax.persistence.AssociationOverrides",
                "javax.persistence.AssociationOverride", "javax.persistence.JoinColumn");
    }
}
