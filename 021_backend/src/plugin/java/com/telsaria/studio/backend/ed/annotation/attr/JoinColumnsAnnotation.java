/*
 * Decides when a JPA @JoinColumns annotation belongs on an entity attribute and builds it as one
 * nested @JoinColumn per entry of the attribute's join-column map, wrapped in a multiline array
 * under the value parameter. isInsert gates insertion and generateModel builds the structured
 * model. Both generate overloads render a model to Java text with a fresh JavaAnnotationRenderer.
 * A separate static helper formats a single nested join column straight into a string.
 */
package com.telsaria.studio.backend.ed.annotation.attr;

import com.telsaria.studio.backend.ed.annotation.Annotation;
import com.telsaria.studio.backend.ed.annotation.AnnotationHelper;
import com.telsaria.studio.backend.ed.annotation.AnnotationModel;
import com.telsaria.studio.backend.ed.annotation.ArrayParameter;
import com.telsaria.studio.backend.ed.annotation.JavaAnnotationRenderer;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;

import java.util.LinkedHashMap;
import java.util.List;

import one.util.streamex.StreamEx;

public class JoinColumnsAnnotation extends Annotation {
    public static final String NAME = "JoinColumns";
    public static final String FQN = "javax.persistence." + NAME;

    @Override
    public boolean isInsert(EntityAttribute attribute, Entity entity) {
        // The attribute must reference another entity, have a composite-key type and hold at least
        // one join-column pair, and then be either many-to-one or one-to-one. Because && binds
        // tighter than ||, isOwner applies only to the one-to-one case, so a many-to-one qualifies
        // whatever its owner flag.
        return AnnotationHelper.isEntity(attribute)
                && attribute.isCompKeyType()
                && !attribute.getJoinColumns().isEmpty()
                && (attribute.getCardinality() == EntityAttribute.Cardinality.MANY_TO_ONE
                || attribute.getCardinality() == EntityAttribute.Cardinality.ONE_TO_ONE
                && attribute.isOwner());
    }

    @Override
    public boolean isModify() {
        return false;
    }

    @Override
    public AnnotationModel generateModel(EntityAttribute attribute) {
        // Entries become @JoinColumn models in the map's iteration order, each key as the local
        // column name and each value as the referenced column name. For example, a map holding A
        // -> B yields one JoinColumn with name A and referencedColumnName B.
        List<AnnotationModel> models = StreamEx.of(attribute.getJoinColumns().entrySet())
                .map(entry -> generateJoinColumnAnnotationModel(entry.getKey(), entry.getValue()))
                .toList();

        return AnnotationModel.builder(FQN)
                .add("value", new ArrayParameter(models).multiline())
                .build();
    }

    @Override
    public String getFqn(EntityAttribute attribute) {
        return FQN;
    }

    /**
     * Static and free of instance state, so it can build one nested join column model without an
     * annotation instance.
     */
    public static AnnotationModel generateJoinColumnAnnotationModel(String name, String referencedColumnName) {
        return AnnotationModel.builder("javax.persistence.JoinColumn")
                .add("name", name)
                .add("referencedColumnName", referencedColumnName)
                .build();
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

    /**
     * One nested @JoinColumn, without indentation: the key column name and the referenced one.
     */
    public static String generateJoinColumnAnnotation(String name, String referencedColumnName) {
        // Both values are inserted verbatim by String.format, so any quote or backslash inside a
        // column name passes through unchanged.
        return String.format("@JoinColumn(name = \"%s\", referencedColumnName = \"%s\")", name, referencedColumnName);
    }
}
