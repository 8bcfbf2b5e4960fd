/*
 * Generates an @AttributeOverrides block from the attribute's override map read with flag false,
 * with one @AttributeOverride per entry mapping an attribute name to a column name. The block is
 * built as literal text in generate rather than from parameters, and isModify returns false for
 * it.
 */
package com.telsaria.studio.backend.ed.annotation.attr;

import com.telsaria.studio.backend.ed.annotation.Annotation;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Project;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class AttributeOverridesAnnotation extends Annotation {

    public static final String NAME = "AttributeOverrides";

    @Override
    public boolean isInsert(EntityAttribute attribute, Entity entity, Project project) {
        // Requires EmbeddedAnnotation.insertCondition and a non-empty override map; an empty map
        // means nothing is generated.
        return EmbeddedAnnotation.insertCondition(attribute) && !attribute.getAttributeOverrides(false).isEmpty();
    }

    @Override
    public boolean isModify() {
        return false;
    }

    @Override
    public String generate(EntityAttribute attr) {
        StringBuilder sb = new StringBuilder();
        sb.append("@AttributeOverrides({\n");
        int i = 0;
        Map<String, String> attrOverrides = attr.getAttributeOverrides(false);
        int size = attrOverrides.size();
        for (Map.Entry<String, String> entry : attrOverrides.entrySet()) {
            sb.append("    ").append(generateAttributeOverrideAnnotation(entry.getKey(), entry.getValue()));
            // The pre-increment compares the running count with the map size, so the last entry
            // gets no trailing comma and a single entry produces no comma at all.
            if (++i != size) {
                sb.append(',');
            }
            sb.append('\n');
        }
        sb.append("    })");
        return sb.toString();
    }

    /**
     * String.format inserts the name and column inside quotes exactly as given, with no escaping.
     */
    public static String generateAttributeOverrideAnnotation(String name, String column) {
        return String.format("    @AttributeOverride(name = \"%s\", column = @Column(name = \"%s\"))", name, column);
    }

    @Override
    public String getName(EntityAttribute attribute) {
        return NAME;
    }

    @Override
    public List<String> getImports(EntityAttribute attribute) {
        return Arrays.asList(
                "javax.persistence.AttributeOverrides",
                "javax.persistence.AttributeOverride",
                "javax.persistence.Column"
        );
    }
}
