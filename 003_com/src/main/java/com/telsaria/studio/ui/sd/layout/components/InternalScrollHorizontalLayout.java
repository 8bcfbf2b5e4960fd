package com.telsaria.studio.ui.sd.layout.components;

import com.telsaria.studio.ui.sd.layout.gui.InternalPart;
import com.telsaria.studio.ui.sd.layout.layouts.EditableHorizontalLayout;
import com.vaadin.ui.Component;

/**
 * Inner layout of a scroll box: components dropped on the scroll box go here. It is an
 * InternalPart owned by the scroll box and is suitable for no component, so the hierarchy shows
 * its children under the scroll box itself.
 */
public class InternalScrollHorizontalLayout extends EditableHorizontalLayout implements InternalPart {

    private Component owner;

    @Override
    public boolean isSuitableFor(Component component) {
        return false;
    }

    @Override
    public Component getOwner() {
        return owner;
    }

    @Override
    public void setOwner(Component owner) {
        this.owner = owner;
    }
}
