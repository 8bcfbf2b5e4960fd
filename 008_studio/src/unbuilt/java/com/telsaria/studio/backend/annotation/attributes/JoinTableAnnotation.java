/*
 * Renders a JPA JoinTable annotation, with optional joinColumns and inverseJoinColumns, from an
 * attribute's join-table settings. The mapper reports itself disabled, and it applies only to
 * attributes that have a cardinality and a join table other than the EMPTY sentinel.
 */
package com.telsaria.studio.backend.annotation.attributes;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.annotations.AnnotationMapper;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.mapping.JoinColumnDef;
import com.telsaria.studio.common.model.mapping.JoinTable;

import java.util.Arrays;
import java.util.List;

public class JoinTableAnnotation extends AnnotationMapper {
    public static final String ANNOTATION_NAME = "JoinTable";

    @Override
    public boolean isApplicable(EntityAttribute attr, Entity entity, Project project) {
        // The EMPTY sentinels, here and in toAnnotation, are compared with != by reference.
        return AbstractAssociationAnnotation.hasCardinality(attr) && attr.getJoinTable() != JoinTable.EMPTY;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public String toAnnotation(EntityAttribute attr) {
        StringBuilder sb = new StringBuilder();
        JoinTable joinTable = attr.getJoinTable();

        // The annotation stays open until the final parenthesis; each column part is prefixed by a
        // comma, a newline and eight spaces of indent.
        sb.append(String.format("@JoinTable(name = \"%s\"", joinTable.getName()));
        boolean separator = true;
        JoinColumnDef joinColumn = joinTable.getJoinColumn();
        if (joinColumn != JoinColumnDef.EMPTY) {
            sb.append(',');
            separator = true;
            sb.append(String.format("\n        joinColumns = @JoinColumn(name = \"%s\"", joinColumn.getName()));
            // referencedColumnName is written only when it is neither null nor empty; otherwise
            // the nested JoinColumn closes right after its name.
            if (!Strings.isNullOrEmpty(joinColumn.getReferencedColumnName())) {
                sb.append(String.format(", referencedColumnName = \"%s\")", joinColumn.getReferencedColumnName()));
            } else {
                sb.append(")");
            }
        }

        JoinColumnDef inverseJoinColumn = joinTable.getInverseJoinColumn();
        if (inverseJoinColumn != JoinColumnDef.EMPTY) {
            if (separator) {
                sb.append(',');
            }
            sb.append(String.format("\n        inverseJoinColumns = @JoinColumn(name = \"%s\"", inverseJoinColumn.getName()));
            if (!Strings.isNullOrEmpty(inverseJoinColumn.getReferencedColumnName())) {
                sb.append(String.format(", referencedColumnName = \"%s\")", inverseJoinColumn.getReferencedColumnName()));
            } else {
                sb.append(")");
            }
        }
        // Example: table user_role, join column user_id with no reference, and inverse column
        // role_id referencing id give @JoinTable(name = "user_role", joinColumns =
        // @JoinColumn(name = "user_id"), inverseJoinColumns = @JoinColumn(name = "role_id",
        // referencedColumnName = "id")), with each column part on its own line.
        sb.append(")");
        return sb.toString();
    }

    @Override
    public String getName(EntityAttribute entityAttribute) {
        return ANNOTATION_NAME;
    }

    @Override
    public List<String> getClassNames(EntityAttribute entityAttribute) {
        return Arrays.asList("javax.persistence.JoinTable", "javax.persistence.JoinColumn");
    }
}
