/*
 * Value-change listener tied to a search window: on each change it hides the popup and then passes
 * the event to the window's goToAction.
 */
package com.telsaria.studio.ui.app;

import com.vaadin.data.Property;

class ValueChangeCloseListener implements Property.ValueChangeListener {
    final SearchWindow window;

    ValueChangeCloseListener(SearchWindow window) {
        this.window = window;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        // The popup is hidden before the handler runs.
        window.setPopupVisible(false);
        window.goToAction(event);
    }
}
