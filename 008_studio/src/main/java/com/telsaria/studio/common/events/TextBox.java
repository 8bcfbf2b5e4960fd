/*
 * Holds one text string in a package-private field, with no setter.
 */
package com.telsaria.studio.common.events;

public class TextBox {

    String text;

    public TextBox(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
