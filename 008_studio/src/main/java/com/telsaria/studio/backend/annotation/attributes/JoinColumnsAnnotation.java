/*
 * Renders @JoinColumns with one @JoinColumn per entry of the attribute's join-column map, for
 * composite-key entity references on a many-to-one or owning one-to-one side. It is the
 * multi-column counterpart of JoinColumnAnnotation and writes the full annotation text itself,
 * although isEnabled reports it as disabled.
 */
package com.telsaria.studio.backend.annotation.attributes;

import com.telsaria.studio.backend.annotations.AnnotationMapper;
import com.telsaria.studio.backend.ed.annotation.AnnotationHelper;
import com.telsaria.studio.common.model.EntityAttribute.Cardinality;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Project;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class JoinColumnsAnnotation extends AnnotationMapper {
    public static final String joinColumnsName = "JoinColumns";

    @Override
    public boolean isApplicable(EntityAttribute attribute, Entity entity, Project science) {
        // A non-empty join-column map is required; with an empty map, toAnnotation would return
        // only the opening and closing text with no entries.
        return AnnotationHelper.isEntity(attribute)
                && attribute.isCompKeyType()
                && !attribute.getJoinColumns().isEmpty()
                && (attribute.getCardinality() == Cardinality.MANY_TO_ONE
                || ((attribute.getCardinality() == Cardinality.ONE_TO_ONE)
                && attribute.isOwner()));
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public String toAnnotation(EntityAttribute attribute) {
        StringBuilder sb = new StringBuilder();
        sb.append("@" + joinColumnsName + "({\n");
        int i = 0;
        Map<String, String> overrides = attribute.getJoinColumns();
        int n = overrides.size();
        // Entries are separated by commas except after the last, and each is indented eight spaces
        // in total.
        for (Map.Entry<String, String> e : overrides.entrySet()) {
            sb.append("    ").append(joinColumn(e.getKey(), e.getValue()));
            if (++i != n) {
                sb.append(',');
            }
            sb.append('\n');
        }
        sb.append("    })");
        return sb.toString();
    }

    public static String joinColumn(String property, String column) {
        // The map key fills name and the value fills referencedColumnName. For example,
        // ("ORDER_ID", "ID") gives @JoinColumn(name = "ORDER_ID", referencedColumnName = "ID").
        return String.format("    @JoinColumn(name = \"%s\", referencedColumnName = \"%s\")", property, column);
    }

    @Override
    public String getName(EntityAttribute attribute) {
        return joinColumnsName;
    }

    @Override
    public List<String> getClassNames(EntityAttribute attribute) {
        return Arrays.asList(
                "javax.persistence.JoinColumns",
                "javax.persistence.JoinColumn");
    }

}
