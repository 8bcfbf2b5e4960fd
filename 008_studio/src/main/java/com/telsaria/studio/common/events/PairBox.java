/*
 * Holds two ModuleDocument2 values, first and second, both fixed at construction, so that they
 * travel together as one object.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.ModuleDocument2;

public class PairBox {

    private ModuleDocument2 first;
    private ModuleDocument2 second;

    public PairBox(ModuleDocument2 first, ModuleDocument2 second) {
        this.first = first;
        this.second = second;
    }

    public ModuleDocument2 getFirst() {
        return first;
    }

    public ModuleDocument2 getSecond() {
        return second;
    }
}
