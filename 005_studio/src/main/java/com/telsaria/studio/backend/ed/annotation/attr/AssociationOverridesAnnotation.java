/*
 * Generates an @AssociationOverrides block with one @AssociationOverride per entry of the
 * attribute's override map read with flag true, each entry mapping a name to a join column. It
 * reuses the insert check from EmbeddedAnnotation and inherits isModify from
 * AttributeOverridesAnnotation, while replacing generation, name and imports.
 */
package com.telsaria.studio.backend.ed.annotation.attr;

import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Project;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class AssociationOverridesAnnotation extends AttributeOverridesAnnotation {

    public static final String NAME = "AssociationOverrides";

    @Override
    public boolean isInsert(EntityAttribute attribute, Entity entity, Project project) {
        // Inserted only for attributes that pass EmbeddedAnnotation.insertCondition and have at
        // least one override in the map read with true.
        return EmbeddedAnnotation.insertCondition(attribute) && !attribute.getAttributeOverrides(true).isEmpty();
    }

    @Override
    public String generate(EntityAttribute attr) {
        StringBuilder sb = new StringBuilder();
        sb.append("@").append(NAME).append("({\n");
        int i = 0;
        Map<String, String> attrOverrides = attr.getAttributeOverrides(true);
        int size = attrOverrides.size();
        for (Map.Entry<String, String> entry : attrOverrides.entrySet()) {
            sb.append("    ").append(generateAssotiationOverrideAnnotation(entry.getKey(), entry.getValue()));
            // The counter puts a comma after every entry but the last. With entries a->x and b->y,
            // the output is the opening line, two override lines with a comma after the first,
            // then the closing line.
            if (++i != size) {
                sb.append(',');
            }
            sb.append('\n');
        }
        sb.append("    })");
        return sb.toString();
    }

    public static String generateAssotiationOverrideAnnotation(String name, String column) {
        // The returned text already starts with four spaces and generate adds four more, so each
        // entry is indented by eight.
        return String.format("    @AssociationOverride(name = \"%s\", joinColumns = @JoinColumn(name = \"%s\"))", name, column);
    }

    @Override
    public String getName(EntityAttribute attribute) {
        return NAME;
    }

    @Override
    public List<String> getImports(EntityAttribute attribute) {
        return Arrays.asList(
                "javax.persistence.AssociationOverrides",
                "javax.persistence.AssociationOverride",
                "javax.persistence.JoinColumn"
        );
    }
}
