/*
 * Gives two ways to match, each printing a readable label through toString.
 */
package com.telsaria.studio.common.model;

public enum MatchType {
    RE("Regular expression"),
    NAME("Property");

    private final String label;

    MatchType(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
