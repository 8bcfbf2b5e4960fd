package com.telsaria.studio.ui.common;

import com.vaadin.data.Property;

public interface PropertyListener {
    /**
     * property is the one whose value has just changed; its new value is read from it.
     */
    void propertyChanged(Property property);
}
