package com.telsaria.studio.common.events;

/**
 * Encapsulates a pair of a {@code source} and a boolean flag.
 */
public class SourceFlag {

    /**
     * Both values are fixed at construction; there are no setters to change them.
     */
    private Object source;
    private boolean flag;

    public SourceFlag(Object source, boolean flag) {
        this.source = source;
        this.flag = flag;
    }

    public Object getSource() {
        return source;
    }

    public boolean getFlag() {
        return flag;
    }
}
