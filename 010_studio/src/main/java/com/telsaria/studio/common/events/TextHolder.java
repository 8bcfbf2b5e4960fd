/*
 * Holds one final string set in the constructor.
 */
package com.telsaria.studio.common.events;

public class TextHolder {

    private final String text;

    public TextHolder(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
