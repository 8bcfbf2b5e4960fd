/*
 * Callback that receives a Property; PropertyActions builds its implementations.
 */
package com.telsaria.studio.ui.common;

import com.vaadin.data.Property;

public interface PropertyAction {
    public void fire(Property property);
}
