package com.telsaria.studio.common;

/**
 * A span of character offsets in a source text: the start and end offsets of a node, as
 * the 002 build-script editors' name it (the web studio's Location).
 */
public class GroovyBlockRange {
    private final int start;
    private final int end;

    public GroovyBlockRange(int start, int end) {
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
        return "GroovyBlockRange{" + start + ", " + end + "}";
    }
}
