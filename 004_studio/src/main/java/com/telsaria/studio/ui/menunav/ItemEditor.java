/*
 * Contract shared by menu item editor panels: commit, refresh and focus.
 */
package com.telsaria.studio.ui.menunav;

public interface ItemEditor {
    void commit();

    void refresh();

    void focus();
}
