/*
 * Forwards every value change it receives to the design page's onTreeValueChange handler, ignoring
 * what the event holds.
 */
package com.telsaria.studio.ui.md;

import com.vaadin.data.Property;

class PageValueChangeListener implements Property.ValueChangeListener {
    final MenuDesignPage page;

    PageValueChangeListener(MenuDesignPage page) {
        this.page = page;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        page.onTreeValueChange();
    }
}
