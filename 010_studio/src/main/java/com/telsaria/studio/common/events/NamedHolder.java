/*
 * Carries a mutable name in a class marked with AsyncEvent; the field is protected, so subclasses
 * may write it directly.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.AsyncEvent;

@AsyncEvent
public class NamedHolder {

    protected String name;

    public NamedHolder(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
