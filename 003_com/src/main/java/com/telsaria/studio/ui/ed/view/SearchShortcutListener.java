/*
 * Keyboard shortcut that works only on the given search field while the panel's search is active.
 * It searches for the field's current text and then selects the closest match, with no direction
 * given.
 */
package com.telsaria.studio.ui.ed.view;

import com.vaadin.event.ShortcutListener;
import com.vaadin.ui.TextField;

class SearchShortcutListener extends ShortcutListener {
    final TextField searchField;
    final ViewPropertiesPanel panel;

    SearchShortcutListener(ViewPropertiesPanel panel, String caption, int keyCode, int[] modifierKeys, TextField searchField) {
        super(caption, keyCode, modifierKeys);
        this.panel = panel;
        this.searchField = searchField;
    }

    @Override
    public void handleAction(Object sender, Object target) {
        // A shortcut fired on any other component, or while search is inactive, does nothing.
        if (target == searchField && panel.searchActive) {
            panel.performSearch(searchField.getValue());
            panel.selectClosestFound(ViewPropertiesPanel.Direction.UNDEFINED, true);
        }
    }
}
