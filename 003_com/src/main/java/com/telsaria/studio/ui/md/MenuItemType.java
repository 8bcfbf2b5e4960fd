/*
 * Six constants naming the kinds of menu item, from root to separator.
 */
package com.telsaria.studio.ui.md;

enum MenuItemType {
    ROOT,
    MENU,
    SCREEN,
    BEAN,
    CLASS,
    SEPARATOR;
}
