/*
 * Holds a map from functionality id to state, built from a ready map or from functionality
 * objects; the string constants name the keys of its stored form.
 */
package com.telsaria.studio.common.functionality;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

public class FunctionalitySettings {

    public static final String FUNCTIONALITY_SETTINGS = "functionalitySettings";
    public static final String FUNCTIONALITY = "functionality";
    public static final String ID = "id";
    public static final String STATE = "state";

    private Map<String, StudioFunctionality.State> stateMap = new HashMap<>();

    /**
     * Keeps the given map itself, so later changes to that map show through getStateMap.
     */
    public FunctionalitySettings(Map<String, StudioFunctionality.State> functionalityMap) {
        this.stateMap = functionalityMap;
    }

    public FunctionalitySettings(Collection<StudioFunctionality> functionality) {
        // Collectors.toMap throws IllegalStateException on a duplicate id and NullPointerException
        // on a null state.
        stateMap = functionality.stream()
                .collect(Collectors.toMap(StudioFunctionality::getId, StudioFunctionality::getState));
    }

    public Map<String, StudioFunctionality.State> getStateMap() {
        return stateMap;
    }
}
