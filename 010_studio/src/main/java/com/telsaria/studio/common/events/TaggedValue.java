/*
 * Bundles an arbitrary value with a string tag and a boolean flag, all fixed at construction and
 * exposed only through getters.
 */
package com.telsaria.studio.common.events;

public class TaggedValue {

    private Object value;

    private String tag;

    private boolean flag;

    public TaggedValue(Object value, String tag, boolean flag) {
        this.value = value;
        this.tag = tag;
        this.flag = flag;
    }

    public Object getValue() {
        return value;
    }

    public String getTag() {
        return tag;
    }

    public boolean getFlag() {
        return flag;
    }
}
