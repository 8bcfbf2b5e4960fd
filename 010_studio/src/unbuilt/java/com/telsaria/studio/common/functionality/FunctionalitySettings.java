/*
 * Holds a map from feature id to state, either given directly or built from features. It also
 * defines the element and attribute names of the saved form.
 */
package com.telsaria.studio.common.functionality;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

public class FunctionalitySettings {

    public static final String FUNCTIONALITY_SETTINGS = "functionalitySettings";
    public static final String FUNCTIONALITY_ELEMENT = "functionality";
    public static final String ID_ATTRIBUTE = "id";
    public static final String STATE_ATTRIBUTE = "state";

    private Map<String, StudioFunctionality.State> states = new HashMap<>();

    public FunctionalitySettings(Map<String, StudioFunctionality.State> states) {
        this.states = states;
    }

    public FunctionalitySettings(Collection<StudioFunctionality> collection) {
        // Collectors.toMap throws on duplicate ids and on null states, so every feature passed in
        // needs a unique id and a state that has been set.
        states = collection.stream()
                .collect(Collectors.toMap(StudioFunctionality::getId, StudioFunctionality::getState));
    }


    public Map<String, StudioFunctionality.State> getStates() {
        return states;
    }

}
