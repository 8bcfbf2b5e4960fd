/*
 * Holds two ViewFile objects in a fixed first and second order. Both are set once in the
 * constructor and exposed only through getters, so the argument order decides which is which.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.ViewFile;

/**
 * Encapsulates 2 {@link ViewFile} objects.
 */
public class ModelPair {

    private ViewFile first;
    private ViewFile second;

    public ModelPair(ViewFile first, ViewFile second) {
        this.first = first;
        this.second = second;
    }

    public ViewFile getFirst() {
        return first;
    }

    public ViewFile getSecond() {
        return second;
    }
}
