/*
 * Renders @AttributeOverrides with one @AttributeOverride per entry of the overrides map fetched
 * with the false flag, for embedded attributes that are not ids. toAnnotation writes the whole
 * annotation text itself instead of supplying parameters. The import list covers the container
 * annotation, the element annotation and Column.
 */
package com.telsaria.studio.backend.annotation.attributes;

import com.telsaria.studio.backend.annotations.AnnotationMapper;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Project;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class AttributeOverridesAnnotation extends AnnotationMapper {

    public static final String attributeOverridesName = "AttributeOverrides";

    @Override
    public boolean isApplicable(EntityAttribute attribute, Entity entity, Project science) {
        return EmbeddedAnnotation.isEmbeddedNonId(attribute)
                && !attribute.getAttributeOverrides(false).isEmpty();
    }

    /**
     * Reports this mapper as disabled for every attribute; AssociationOverridesAnnotation inherits
     * this.
     */
    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public String toAnnotation(EntityAttribute attribute) {
        StringBuilder sb = new StringBuilder();
        sb.append("@" + attributeOverridesName + "({\n");
        int i = 0;
        Map<String, String> overrides = attribute.getAttributeOverrides(false);
        int n = overrides.size();
        // Example with entries street->ST and city->CT: "@AttributeOverrides({\n", then "
        // @AttributeOverride(name = \"street\", column = @Column(name = \"ST\")),\n", then the
        // city line without the comma, then "    })". Entries follow the map's iteration order.
        for (Map.Entry<String, String> e : overrides.entrySet()) {
            sb.append("    ").append(attributeOverride(e.getKey(), e.getValue()));
            if (++i != n) {
                sb.append(',');
            }
            sb.append('\n');
        }
        sb.append("    })");
        return sb.toString();
    }

    public static String attributeOverride(String property, String column) {
        return String.format("    @AttributeOverride(name = \"%s\", column = @Column(name = \"%s\"))", property, column);
    }

    @Override
    public String getName(EntityAttribute attribute) {
        return attributeOverridesName;
    }

    @Override
    public List<String> getClassNames(EntityAttribute attribute) {
        return Arrays.asList(
                "javax.persistence.AttributeOverrides",
                "javax.persistence.AttributeOverride",
                "javax.persistence.Column");
    }

}
