/*
 * Callback that receives the changed property, so a handler can read its new value.
 */
package com.telsaria.studio.ui.common;

import com.vaadin.data.Property;

public interface PropertyChangeHandler {
    void onValueChange(Property property);
}
