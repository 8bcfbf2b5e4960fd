/*
 * Holds one name; the field is package-private, so code in the same package can change it.
 */
package com.telsaria.studio.common.events;

public class PlainNameHolder {

    String name;

    public PlainNameHolder(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
