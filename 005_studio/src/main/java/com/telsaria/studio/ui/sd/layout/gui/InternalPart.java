package com.telsaria.studio.ui.sd.layout.gui;

import com.vaadin.ui.Component;

/**
 * Component that is an internal part of an owner component.
 */
public interface InternalPart {

    /**
     * @param owner possible owner
     * @return true if this component is internal part of given owner component.
     */
    boolean isSuitableFor(Component owner);

    /**
     * The owner this part belongs to. isSuitableFor tells which owners fit.
     */
    Component getOwner();

    void setOwner(Component owner);
}
