/*
 * Maps space-separated option strings to Model objects, keyed by each model's value. Lookups turn
 * unknown tokens into SimpleStringModel entries and add them to the map. updateAndGetRemovedValues
 * reports the models missing from a new string and drops only the non-default ones, so Allow
 * constants stay while ad hoc strings are removed.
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

import org.apache.commons.lang.StringUtils;

public class StringModelHelper {
    private final Map<String, Model> models;

    /**
     * Uses the given map directly, so additions and removals show in the caller's map.
     */
    public StringModelHelper(Map<String, Model> options) {
        this.models = options;
    }

    public StringModelHelper(Collection<Model> models) {
        // Collectors.toMap throws IllegalStateException when two models share the same value.
        this.models = models.stream().collect(Collectors.toMap(
                Model::getValue,
                model -> model)
        );
    }

    public Collection<Model> getModelValues(String value){
        // Splitting on single spaces gives empty tokens for repeated spaces, and the blank filter
        // drops them. For example, with CAMERA registered, "camera  foo" yields CAMERA and a new
        // SimpleStringModel for foo.
        return Arrays.stream(value.split(" "))
                .filter(StringUtils::isNotBlank)
                .map(this::getModelByString)
                .collect(Collectors.toList());
    }

    public Collection<Model> updateAndGetRemovedValues(String value){
        // Models missing from the new string are reported even when they are defaults, but only
        // non-defaults leave the map. For example, holding camera and foo, the string "camera"
        // returns foo and removes it.
        Set<String> stringValues = new HashSet<>(Arrays.asList(value.split(" ")));
        List<Model> removedModel = new ArrayList<>();
        Iterator<Model> iterator = models.values().iterator();
        while (iterator.hasNext()){
            Model model = iterator.next();
            if (!stringValues.contains(model.getValue())){
                if (!model.isDefaultValue()) {
                    iterator.remove();
                }
                removedModel.add(model);
            }
        }
        return removedModel;
    }

    public Model getModelByString(String option){
        if (contains(option))
            return models.get(option);
        SimpleStringModel model2add = new SimpleStringModel(option);
        models.put(option, model2add);
        return model2add;
    }

    public boolean contains(String s) {
        return models.containsKey(s);
    }

    public void appendAllContains(StringBuilder sb, Collection values) {
        // Appends in the map's iteration order with a space after each value, so any output ends
        // with a trailing space.
        for (Model option : values()) {
            if (values.contains(option.getValue())) {
                sb.append(option.getValue()).append(" ");
            }
        }
    }

    public Collection<Model> values() {
        return models.values();
    }
}
