package com.telsaria.studio.backend.ed.annotation.attr;

import com.telsaria.studio.backend.ed.annotation.Annotation;
import com.telsaria.studio.backend.ed.annotation.AnnotationHelper;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Project;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The join columns of a reference to an entity with a composite key: one @JoinColumn per key
 * column, from the attribute's join column map (column name to referenced column name).
 */
public class JoinColumnsAnnotation extends Annotation {

    public static final String NAME = "JoinColumns";

    @Override
    public boolean isInsert(EntityAttribute attribute, Entity entity, Project project) {
        // Needs at least one join column and the same cardinality and ownership rules as
        // JoinColumnAnnotation.
        return AnnotationHelper.isEntity(attribute)
                && attribute.isCompKeyType()
                && !attribute.getJoinColumns().isEmpty()
                && (attribute.getCardinality() == EntityAttribute.Cardinality.MANY_TO_ONE
                || (attribute.getCardinality() == EntityAttribute.Cardinality.ONE_TO_ONE
                && attribute.isOwner()));
    }

    @Override
    public boolean isModify() {
        return false;
    }

    @Override
    public String generate(EntityAttribute attribute) {
        StringBuilder sb = new StringBuilder();
        sb.append("@" + NAME + "({\n");
        int i = 0;
        Map<String, String> joinColumns = attribute.getJoinColumns();
        int n = joinColumns.size();
        for (Map.Entry<String, String> e : joinColumns.entrySet()) {
            sb.append("        ").append(generateJoinColumnAnnotation(e.getKey(), e.getValue()));
            // No comma after the last entry.
            if (++i != n) {
                sb.append(',');
            }
            sb.append('\n');
        }
        sb.append("    })");
        return sb.toString();
    }

    /**
     * One nested @JoinColumn, without indentation: the key column name and the referenced one.
     */
    public static String generateJoinColumnAnnotation(String name, String referencedColumnName) {
        return String.format("@JoinColumn(name = \"%s\", referencedColumnName = \"%s\")", name, referencedColumnName);
    }

    @Override
    public String getName(EntityAttribute attribute) {
        return NAME;
    }

    @Override
    public List<String> getImports(EntityAttribute attribute) {
        return Arrays.asList("javax.persistence.JoinColumns", "javax.persistence.JoinColumn");
    }
}
