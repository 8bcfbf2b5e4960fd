/*
 * Maps string values to Model objects, turning a space-separated string into models and pruning
 * models whose values are no longer in such a string. getModelValues resolves each non-blank token
 * through getModelByString, which adds a SimpleStringModel for any value not yet in the map.
 * updateAndGetRemovedValues then drops the entries whose values are missing from the new string.
 * The map constructor keeps the caller's map reference, so every addition and removal here changes
 * that map too.
 */
package com.telsaria.studio.ui.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class StringModelHelper {

    private final Map<String, Model> models;

    public StringModelHelper(Map<String, Model> models) {
        this.models = models;
    }

    public StringModelHelper(Collection<Model> valuesAndVariants) {
        // Keys each model by getValue(); Collectors.toMap throws IllegalStateException if two
        // models share a value.
        this.models = valuesAndVariants.stream().collect(Collectors.toMap(Model::getValue, md -> md));
    }

    public Collection<Model> getModelValues(String strValue) {
        // Splitting on a single space gives empty tokens for repeated spaces, e.g. "a  b" becomes
        // "a", "", "b", and the blank filter drops the empty one.
        return Arrays.stream(strValue.split(" "))
                .filter(StringUtils::isNotBlank)
                .map(this::getModelByString)
                .collect(Collectors.toList());
    }

    //Returns removed
    public Collection<Model> updateAndGetRemovedValues(String strValue) {
        // The tokens are not filtered for blanks here, so "a  b" also puts "" into the set.
        Set<String> vals = new HashSet<>(Arrays.asList(strValue.split(" ")));
        List<Model> removed = new ArrayList<>();

        for (Iterator<Model> it = models.values().iterator(); it.hasNext();) {
            Model md = it.next();
            if (!vals.contains(md.getValue())) {
                // Default-value models stay in the map but are still returned as removed, so
                // callers see them in the result even though they remain in values().
                if (!md.isDefaultValue())
                    it.remove();
                removed.add(md);
            }
        }

        return removed;
    }

    public Model getModelByString(String strVal) {
        Model md;
        if (contains(strVal))
            md = models.get(strVal);
        else {
            // Unknown strings are added permanently, so every lookup of a new token grows the map.
            md = new SimpleStringModel(strVal);
            models.put(strVal, md);
        }
        return md;
    }

    public boolean contains(String strVal) {
        return models.containsKey(strVal);
    }

    public void appendAllContains(StringBuilder sb, Collection vals) {
        for (Model md : values()) {
            // Output follows the map's iteration order, not the order of vals, and each match is
            // followed by a space, leaving a trailing space.
            if (vals.contains(md.getValue()))
                sb.append(md.getValue()).append(" ");
        }
    }

    public Collection<Model> values() {
        return models.values();
    }

}
