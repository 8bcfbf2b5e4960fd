/*
 * Pairs a name with a boolean flag. Both values are set once in the constructor and exposed
 * through getters only. Null names are stored as given.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.MarkerAnnotation;

/**
 * Encapsulates a named boolean event flag.
 */
@MarkerAnnotation
public class NamedFlagEvent {

    private String name;
    private boolean enabled;

    public NamedFlagEvent(String name, boolean enabled) {
        this.name = name;
        this.enabled = enabled;
    }

    public String getName() {
        return name;
    }

    public boolean getEnabled() {
        return enabled;
    }
}
