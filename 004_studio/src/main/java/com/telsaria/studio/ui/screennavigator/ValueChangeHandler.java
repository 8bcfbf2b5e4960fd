/*
 * Calls updateButtonStates on the owning navigator on every value change of the property it
 * listens to, whatever the new value is.
 */
package com.telsaria.studio.ui.screennavigator;

import com.vaadin.data.Property;

class ValueChangeHandler implements Property.ValueChangeListener {
    final ScreensNavigator owner;

    ValueChangeHandler(ScreensNavigator screensNavigator) {
        owner = screensNavigator;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent valueChangeEvent) {
        owner.updateButtonStates();
    }

}
