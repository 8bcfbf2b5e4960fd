/*
 * Builds a JPA @JoinTable annotation for association attributes that carry a join-table
 * definition. isInsert requires the shared cardinality insert condition plus a real join table.
 * generateModel turns the table name and its optional join and inverse join columns into a nested
 * model. The generate overloads render that model to Java source.
 */
package com.telsaria.studio.backend.ed.annotation.attr;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.ed.annotation.Annotation;
import com.telsaria.studio.backend.ed.annotation.AnnotationModel;
import com.telsaria.studio.backend.ed.annotation.AnnotationModelBuilder;
import com.telsaria.studio.backend.ed.annotation.ArrayParameter;
import com.telsaria.studio.backend.ed.annotation.JavaAnnotationRenderer;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.common.model.annotation.JoinColumn;
import com.telsaria.studio.backend.model.annotation.JoinTable;

import java.util.LinkedHashMap;

public class JoinTableAnnotation extends Annotation {
    public static final String NAME = "JoinTable";
    public static final String FQN = "javax.persistence." + NAME;

    @Override
    public boolean isInsert(EntityAttribute attribute, Entity entity) {
        // JoinTable.NULL_ANNOTATION marks an absent join table alongside plain null. Both are
        // excluded here because generateModel dereferences getJoinTable without any check.
        return AbstractCardinalityAnnotation.insertCondition(attribute)
                && attribute.getJoinTable() != JoinTable.NULL_ANNOTATION
                && attribute.getJoinTable() != null;
    }

    @Override
    public boolean isModify() {
        return false;
    }

    @Override
    public AnnotationModel generateModel(EntityAttribute attribute) {
        // Precondition: isInsert has already rejected null and NULL_ANNOTATION join tables.
        JoinTable joinTable = attribute.getJoinTable();

        AnnotationModelBuilder builder = AnnotationModel.builder(FQN)
                .add("name", joinTable.getName());

        JoinColumn joinColumn = joinTable.getJoinColumn();
        // A NULL_ANNOTATION join column leaves joinColumns out entirely. A present column always
        // gets name, and gets referencedColumnName only when that value is neither null nor empty.
        // For example, name ORDER_ID with an empty referenced name yields a joinColumns array
        // holding one JoinColumn with only name set.
        if (joinColumn != JoinColumn.NULL_ANNOTATION) {
            AnnotationModelBuilder joinColumnBuilder = AnnotationModel.builder("javax.persistence.JoinColumn")
                    .add("name", joinColumn.getName());

            if (!Strings.isNullOrEmpty(joinColumn.getReferencedColumnName())) {
                joinColumnBuilder.add("referencedColumnName", joinColumn.getReferencedColumnName());
            }

            // ArrayParameter.single wraps the one column model as the sole element of the
            // joinColumns array.
            builder.add("joinColumns", ArrayParameter.single(joinColumnBuilder.build()).onNewLine());
        }

        JoinColumn inverseJoinColumn = joinTable.getInverseJoinColumn();
        // The inverse join column follows the same rules as the join column above and is stored
        // under inverseJoinColumns.
        if (inverseJoinColumn != JoinColumn.NULL_ANNOTATION) {
            AnnotationModelBuilder inverseJoinColumnBuilder = AnnotationModel.builder("javax.persistence.JoinColumn")
                    .add("name", inverseJoinColumn.getName());

            if (!Strings.isNullOrEmpty(inverseJoinColumn.getReferencedColumnName())) {
                inverseJoinColumnBuilder.add("referencedColumnName", inverseJoinColumn.getReferencedColumnName());
            }

            builder.add("inverseJoinColumns", ArrayParameter.single(inverseJoinColumnBuilder.build()).onNewLine());
        }

        return builder.build();
    }

    @Override
    public String getFqn(EntityAttribute attribute) {
        return FQN;
    }

    /**
     * EntityParser inserts annotations as text: this annotation's model rendered as Java.
     */
    @Override
    public String generate(EntityAttribute attribute) {
        return new JavaAnnotationRenderer().render(generateModel(attribute));
    }

    @Override
    public String generate(EntityAttribute attribute, LinkedHashMap<String, String> params) {
        return new JavaAnnotationRenderer().render(generateModel(attribute, params));
    }
}
