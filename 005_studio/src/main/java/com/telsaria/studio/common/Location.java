package com.telsaria.studio.common;

/**
 * A span of character offsets in a source text, as made by AstNode#getLocationIn
 * (start and end offsets of a node).
 */
public class Location {
    private final int start;
    private final int end;

    public Location(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    @Override
    public String toString() {
        return "Location{" + start + ", " + end + "}";
    }
}
