/*
 * Carries a name and an active flag, both set once in the constructor, in a class marked with
 * EventAnnotation.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.EventAnnotation;

@EventAnnotation
public class NamedFlagEvent { 
    private String name;
    
    private boolean active;

    public NamedFlagEvent(String name, boolean active) {
        this.name = name;
        this.active = active;
    }

    public String getName() {
        return name;
    }

    public boolean isActive() {
        return active;
    }
}
