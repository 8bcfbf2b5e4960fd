/*
 * Kinds of menu item a user can create; toString gives the label shown in selectors.
 */
package com.telsaria.studio.ui.menunav;

public enum MenuItemType {
    SCREEN("Screen"),
    MENU("Menu"),
    SEPARATOR("Separator");

    String label;

    MenuItemType(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
