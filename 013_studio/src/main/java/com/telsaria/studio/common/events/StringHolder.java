/*
 * Mutable box around one String, which may be null; the setter replaces it in place.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.MarkerAnnotation;

@MarkerAnnotation
public class StringHolder {
    protected String value;

    public StringHolder(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
