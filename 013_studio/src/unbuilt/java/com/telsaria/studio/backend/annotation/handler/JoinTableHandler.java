/*
 * Renders a multi-line @JoinTable for any persistent relation that carries a join table: first the
 * table name, then the optional joinColumns and inverseJoinColumns, each as a nested @JoinColumn.
 * Absent parts are marked by the NULL_JOIN_TABLE and NULL_JOIN_COLUMN sentinels, which are
 * compared by reference.
 */
package com.telsaria.studio.backend.annotation.handler;

import static java.lang.String.format;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.annotation.AnnotationHandler;
import com.telsaria.studio.common.model.ClassMetadata;
import com.telsaria.studio.common.model.MetaPropertyInfo;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.join.JoinColumn;
import com.telsaria.studio.common.model.join.JoinTable;

import java.util.Arrays;
import java.util.List;

public class JoinTableHandler extends AnnotationHandler {

    public static final String ANNOTATION_NAME = "JoinTable";

    @Override
    public boolean isApplicable(MetaPropertyInfo property, ClassMetadata entity, Project project) {
        return BaseRelationHandler.isPersistentRelation(property) && property.getJoinTable() != JoinTable.NULL_JOIN_TABLE;
    }

    @Override
    public boolean isStandalone() {
        return false;
    }

    @Override
    public String render(MetaPropertyInfo property) {
        StringBuilder sb = new StringBuilder();
        JoinTable joinTable = property.getJoinTable();

        sb.append(format("@JoinTable(name = \"%s\"", joinTable.getName()));
        // The name always comes first, so inverseJoinColumns always gets a leading comma.
        boolean hasJoinColumn = true;

        JoinColumn joinColumn = joinTable.getJoinColumn();
        // A column counts as present unless it is the sentinel object itself; referencedColumnName
        // is added only when it is non-empty.
        if (joinColumn != JoinColumn.NULL_JOIN_COLUMN) {
            sb.append(',');
            sb.append(format("\n        joinColumns = @JoinColumn(name = \"%s\"", joinColumn.getName()));
            if (!Strings.isNullOrEmpty(joinColumn.getReferencedColumnName())) {
                sb.append(format(", referencedColumnName = \"%s\")", joinColumn.getReferencedColumnName()));
            } else {
                sb.append(")");
            }
            hasJoinColumn = true;
        }

        JoinColumn inverseJoinColumn = joinTable.getInverseJoinColumn();
        // Example: table T, join column A_ID with no reference, and inverse column B_ID
        // referencing ID give @JoinTable(name = "T", then joinColumns = @JoinColumn(name =
        // "A_ID"), then inverseJoinColumns = @JoinColumn(name = "B_ID", referencedColumnName =
        // "ID")), each on a new line indented eight spaces.
        if (inverseJoinColumn != JoinColumn.NULL_JOIN_COLUMN) {
            if (hasJoinColumn) {
                sb.append(',');
            }
            sb.append(format("\n        inverseJoinColumns = @JoinColumn(name = \"%s\"", inverseJoinColumn.getName()));
            if (!Strings.isNullOrEmpty(inverseJoinColumn.getReferencedColumnName())) {
                sb.append(format(", referencedColumnName = \"%s\")", inverseJoinColumn.getReferencedColumnName()));
            } else {
                sb.append(")");
            }
        }

        // Closes the parenthesis opened with the name, after both optional parts.
        sb.append(")");

        return sb.toString();
    }

    @Override
    public String getName(MetaPropertyInfo property) {
        return ANNOTATION_NAME;
    }

    @Override
    public List<String> getImports(MetaPropertyInfo property) {
        // JoinColumn is imported even when both columns are sentinels and no nested annotation is
        // written.
        return Arrays.asList("javax.persistence." + ANNOTATION_NAME, "javax.persistence.JoinColumn");
    }
}
