package com.telsaria.studio.ui.sd.layout.gui;

import com.vaadin.ui.Component;

/**
 * Interface for components, that does not support child items.
 */
public interface BlackBox extends SelectiveContainer {
    @Override
    default boolean canContain(Component component) {
        return false;
    }
}
