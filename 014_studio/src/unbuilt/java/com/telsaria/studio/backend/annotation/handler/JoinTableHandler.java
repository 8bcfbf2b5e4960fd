/*
 * Renders @JoinTable for a relation attribute whose join table is not JoinTable.NONE. It writes
 * the table name and then, when present, joinColumns and inverseJoinColumns, each on its own
 * indented line. JoinColumn.NONE marks an absent side, and referencedColumnName is added only when
 * non-empty. isSingle is false.
 */
package com.telsaria.studio.backend.annotation.handler;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.annotation.AnnotationHandler;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.EntityDescriptor;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.mapping.JoinColumn;
import com.telsaria.studio.common.model.mapping.JoinTable;

import java.util.Arrays;
import java.util.List;

public class JoinTableHandler extends AnnotationHandler {

    public static final String ANNOTATION_NAME = "JoinTable";

    @Override
    public boolean isApplicable(EntityAttribute a, EntityDescriptor ed, Project project) {
        // Uses RelationHandler.isRelation, so any non-transient attribute with a cardinality
        // qualifies, whatever its mapping type.
        return RelationHandler.isRelation(a) && a.getJoinTable() != JoinTable.NONE;
    }

    @Override
    public boolean isSingle() {
        return false;
    }

    @Override
    public String toAnnotation(EntityAttribute a) {
        StringBuilder sb = new StringBuilder();
        JoinTable join = a.getJoinTable();
        // The opening parenthesis stays open until the final append, so every branch below writes
        // inside it.
        sb.append(String.format("@JoinTable(name = \"%s\"", join.getName()));
        // The name always comes first, so inverseJoinColumns always gets a leading comma.
        boolean comma = true;
        JoinColumn jc = join.getJoinColumn();
        if (jc != JoinColumn.NONE) {
            sb.append(',');
            sb.append(String.format("\n        joinColumns = @JoinColumn(name = \"%s\"", jc.getName()));
            if (!Strings.isNullOrEmpty(jc.getReferencedColumnName()))
                sb.append(String.format(", referencedColumnName = \"%s\")", jc.getReferencedColumnName()));
            else sb.append(")");
            comma = true;
        }
        JoinColumn ijc = join.getInverseJoinColumn();
        // Example: table t with join column a and inverse column b, neither with a referenced
        // name, gives @JoinTable(name = "t", then joinColumns = @JoinColumn(name = "a"), then
        // inverseJoinColumns = @JoinColumn(name = "b")), each on a separate line.
        if (ijc != JoinColumn.NONE) {
            if (comma)
                sb.append(',');
            sb.append(String.format("\n        inverseJoinColumns = @JoinColumn(name = \"%s\"", ijc.getName()));
            if (!Strings.isNullOrEmpty(ijc.getReferencedColumnName()))
                sb.append(String.format(", referencedColumnName = \"%s\")", ijc.getReferencedColumnName()));
            else sb.append(")");
        }
        sb.append(")");
        return sb.toString();
    }

    @Override
    public String getAnnotationName(EntityAttribute entityModelAttribute) {
        return ANNOTATION_NAME;
    }

    @Override
    public List<String> getImports(EntityAttribute entityModelAttribute) {
        return Arrays.asList(
                "javax.persistence.JoinTable",
                "javax.persistence.JoinColumn"
        );
    }
}
