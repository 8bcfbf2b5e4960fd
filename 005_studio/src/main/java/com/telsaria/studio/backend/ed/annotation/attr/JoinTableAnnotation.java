package com.telsaria.studio.backend.ed.annotation.attr;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.ed.annotation.Annotation;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.annotation.JoinColumn;
import com.telsaria.studio.common.model.annotation.JoinTable;

import java.util.Arrays;
import java.util.List;

/**
 * The join table of a relation, with the join column of each side that is set.
 */
public class JoinTableAnnotation extends Annotation {

    public static final String NAME = "JoinTable";

    /**
     * Both the NULL_ANNOTATION sentinel and null mean there is no join table.
     */
    @Override
    public boolean isInsert(EntityAttribute attribute, Entity entity, Project project) {
        return AbstractCardinalityAnnotation.insertCondition(attribute)
                && attribute.getJoinTable() != JoinTable.NULL_ANNOTATION
                && attribute.getJoinTable() != null;
    }

    @Override
    public boolean isModify() {
        return false;
    }

    @Override
    public String generate(EntityAttribute attribute) {
        JoinTable joinTable = attribute.getJoinTable();
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("@JoinTable(name = \"%s\"", joinTable.getName()));
        // A side whose column is the NULL_ANNOTATION sentinel is left out.
        JoinColumn joinColumn = joinTable.getJoinColumn();
        if (joinColumn != JoinColumn.NULL_ANNOTATION) {
            sb.append(",\n        joinColumns = ").append(joinColumn(joinColumn));
        }
        JoinColumn inverseJoinColumn = joinTable.getInverseJoinColumn();
        if (inverseJoinColumn != JoinColumn.NULL_ANNOTATION) {
            sb.append(",\n        inverseJoinColumns = ").append(joinColumn(inverseJoinColumn));
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * referencedColumnName is written only when it is not empty.
     */
    private String joinColumn(JoinColumn joinColumn) {
        if (Strings.isNullOrEmpty(joinColumn.getReferencedColumnName())) {
            return String.format("@JoinColumn(name = \"%s\")", joinColumn.getName());
        }
        return String.format("@JoinColumn(name = \"%s\", referencedColumnName = \"%s\")",
                joinColumn.getName(), joinColumn.getReferencedColumnName());
    }

    @Override
    public String getName(EntityAttribute attribute) {
        return NAME;
    }

    @Override
    public List<String> getImports(EntityAttribute attribute) {
        // Both imports are listed even when neither join column is written.
        return Arrays.asList("javax.persistence.JoinTable", "javax.persistence.JoinColumn");
    }
}
