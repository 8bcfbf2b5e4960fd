/*
 * Pairs two ModuleResource values, first and second, set once in the constructor; no setters
 * exist, and null is stored as given.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.ModuleResource;

public class MetaModelPair {

    private ModuleResource first;

    private ModuleResource second;

    public MetaModelPair(ModuleResource first, ModuleResource second) {
        this.first = first;
        this.second = second;
    }

    public ModuleResource getFirst() {
        return first;
    }

    public ModuleResource getSecond() {
        return second;
    }
}
