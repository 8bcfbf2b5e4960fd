package com.telsaria.studio.common;

/**
 * A span of character offsets in a source text: the start and end offsets of a node, as
 * the 003, 009 and 012 parsers' name it (the web studio's Location).
 */
public class SourceRange {
    private final int start;
    private final int end;

    public SourceRange(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public int start() {
        return start;
    }

    public int end() {
        return end;
    }

    @Override
    public String toString() {
        return "SourceRange{" + start + ", " + end + "}";
    }
}
