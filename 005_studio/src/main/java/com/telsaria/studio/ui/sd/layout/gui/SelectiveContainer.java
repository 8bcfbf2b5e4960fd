package com.telsaria.studio.ui.sd.layout.gui;

import com.vaadin.ui.Component;

/**
 * Interface for components, that could not contain all components
 */
public interface SelectiveContainer {
    /**
     * Returning false refuses the component as a child. BlackBox refuses every component.
     */
    boolean canContain(Component component);
}
