/*
 * Holds one title string in a final field. It is set once and readable only through its getter.
 */
package com.telsaria.studio.common.events;

/**
 * Holds a {@code title} value.
 */
public class TitleHolder {

    private final String title;

    public TitleHolder(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
