/*
 * Contract for the menu item property panels: commit edits, drop them, take focus.
 */
package com.telsaria.studio.ui.md;

import com.vaadin.ui.Component;

public interface MenuItemPanel extends Component {

    void apply();

    void discardChanges();

    void focus();
}
