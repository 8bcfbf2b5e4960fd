package com.telsaria.studio.ui.sd.layout.components;

import com.telsaria.studio.ui.sd.layout.gui.InternalPart;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;

/**
 * Horizontal layout acting as an InternalPart, like InternalGridLayout: it is suitable for no
 * component, so the hierarchy never shows it, and it keeps the owner it is given.
 */
public class InternalHorizontalLayout extends HorizontalLayout implements InternalPart {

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
