/*
 * Builds the @Lookup annotation for a single-valued association that has a lookup type set. Its
 * parameters are the type, written as a LookupType constant, and the picker actions, put in a
 * fixed order and written as an array of quoted strings. It also supplies both imports, so that
 * the LookupType reference resolves.
 */
package com.telsaria.studio.backend.ed.annotation.attr;

import com.telsaria.studio.backend.ed.annotation.Annotation;
import com.telsaria.studio.backend.ed.annotation.AnnotationHelper;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Project;

import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Collectors;

/**
 * How a reference is picked in the UI: the lookup type and the picker actions.
 */
public class LookupAnnotation extends Annotation {

    public static final String NAME = "Lookup";

    /**
     * Only single-valued associations with a lookup type qualify.
     */
    @Override
    public boolean isInsert(EntityAttribute attribute, Entity entity, Project project) {
        // The null check on the cardinality must come before isMany, because isMany is called on
        // the cardinality. Collection associations are excluded even when they have a lookup type.
        return attribute.getLookupType() != null
                && attribute.getMappingType() == EntityAttribute.MappingType.ASSOCIATION
                && attribute.getCardinality() != null
                && !attribute.getCardinality().isMany();
    }

    @Override
    public LinkedHashMap<String, String> getParams(EntityAttribute attribute) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        // isInsert has already rejected a null lookup type, so toString is safe to call here. The
        // value is not wrapped in quotes because it is an enum reference.
        params.put("type", "LookupType." + attribute.getLookupType().toString());
        // "actions" is left out when there are none. Actions [clear, lookup] become
        // {"lookup", "clear"}.
        if (!attribute.getLookupActions().isEmpty()) {
            // The actions are sorted before wrapping, because the comparator works on the bare
            // action names and would not match quoted ones.
            String actions = attribute.getLookupActions().stream()
                    .sorted(new LookupActionComparator())
                    .map(AnnotationHelper::wrap)
                    .collect(Collectors.joining(", "));
            params.put("actions", "{" + actions + "}");
        }
        return params;
    }

    @Override
    public List<String> knownAttributes(EntityAttribute attribute) {
        return Arrays.asList("type", "actions");
    }

    @Override
    public String getName(EntityAttribute attribute) {
        return NAME;
    }

    @Override
    public List<String> getImports(EntityAttribute attribute) {
        return Arrays.asList("com.telsaria.cuba.core.entity.annotation.Lookup",
                "com.telsaria.cuba.core.entity.annotation.LookupType");
    }

    /**
     * Orders actions as lookup, open, clear. Unknown actions come first.
     */
    private static class LookupActionComparator implements Comparator<String> {

        /**
         * indexOf returns -1 for a name not in this list, which is why unknown actions sort ahead
         * of lookup.
         */
        private final List<String> actionOrder = Arrays.asList("lookup", "open", "clear");

        @Override
        public int compare(String first, String second) {
            // Comparing the two indexes, for example lookup at 0 and clear at 2, puts lookup
            // first.
            return Integer.compare(actionOrder.indexOf(first), actionOrder.indexOf(second));
        }
    }
}
