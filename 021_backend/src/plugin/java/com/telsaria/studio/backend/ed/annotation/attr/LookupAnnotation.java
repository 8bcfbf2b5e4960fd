/*
 * Builds a @Lookup annotation for single-valued association attributes that have a lookup type.
 * generateModel writes the type as an enum constant reference and the lookup actions as a string
 * array. The actions are sorted with the select action first and the rest alphabetically, ignoring
 * case. generate renders the model to Java text.
 */
package com.telsaria.studio.backend.ed.annotation.attr;

import com.telsaria.studio.backend.ed.annotation.Annotation;
import com.telsaria.studio.backend.ed.annotation.AnnotationModel;
import com.telsaria.studio.backend.ed.annotation.ArrayParameter;
import com.telsaria.studio.backend.ed.annotation.JavaAnnotationRenderer;
import com.telsaria.studio.backend.ed.annotation.ReferenceParameter;
import com.telsaria.studio.backend.ed.annotation.StringParameter;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;

import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Collectors;

public class LookupAnnotation extends Annotation {
    public static final String NAME = "Lookup";
    public static final String FQN = "com.telsaria.cuba.core.entity.annotation." + NAME;

    @Override
    public boolean isInsert(EntityAttribute attribute, Entity entity) {
        // Cardinality is checked for null before isMany is called on it. Collection-valued
        // associations never get this annotation.
        return attribute.getLookupType() != null
                && attribute.getMappingType() == EntityAttribute.MappingType.ASSOCIATION
                && attribute.getCardinality() != null
                && !attribute.getCardinality().isMany();
    }

    @Override
    public AnnotationModel generateModel(EntityAttribute attribute) {
        // Sorting makes the output independent of the order in which the actions are stored. For
        // example, open, clear, select becomes select, clear, open.
        List<StringParameter> lookupActions = attribute.getLookupActions().stream()
                .sorted(new LookupActionsComparator())
                .map(StringParameter::new)
                .collect(Collectors.toList());

        return AnnotationModel.builder(FQN)
                .add("type", new ReferenceParameter("com.telsaria.cuba.core.entity.annotation.LookupType." + attribute.getLookupType().toString()))
                .add("actions", new ArrayParameter(lookupActions))
                .build();
    }

    @Override
    public List<String> knownAttributes(EntityAttribute attribute) {
        return Arrays.asList("type", "actions");
    }

    @Override
    public String getFqn(EntityAttribute attribute) {
        return FQN;
    }

    /**
     * Both the short name select and the LookupAction.LookupOption.SELECT reference count as the
     * select action.
     */
    static class LookupActionsComparator implements Comparator<String> {

        @Override
        public int compare(String action1, String action2) {
            // the select action is placed first
            boolean select1 = "select".equals(action1) || "LookupAction.LookupOption.SELECT".equals(action1);
            boolean select2 = "select".equals(action2) || "LookupAction.LookupOption.SELECT".equals(action2);
            if (select1 != select2) {
                return select1 ? -1 : 1;
            }

            // Ties among selects, or among non-selects, fall back to case-insensitive order, so
            // Clear and clear compare as equal and keep their stream order.
            return action1.compareToIgnoreCase(action2);
        }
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
