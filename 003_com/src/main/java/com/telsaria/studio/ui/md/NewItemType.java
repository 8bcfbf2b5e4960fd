/*
 * Lists the kinds of menu item the add dialog offers, each shown by its display label through
 * toString.
 */
package com.telsaria.studio.ui.md;

public enum NewItemType {
    SCREEN("Screen"),
    MENU("Menu"),
    BEAN("Bean"),
    CLASS("Class"),
    SEPARATOR("Separator");

    String name;

    NewItemType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
