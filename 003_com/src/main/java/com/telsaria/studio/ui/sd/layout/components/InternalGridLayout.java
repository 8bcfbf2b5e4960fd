/*
 * A GridLayout that implements InternalPart with inert methods: it treats no component as
 * suitable, reports no owner and ignores setOwner.
 */
package com.telsaria.studio.ui.sd.layout.components;

import com.telsaria.studio.ui.sd.layout.gui.InternalPart;
import com.vaadin.ui.Component;
import com.vaadin.ui.GridLayout;

public class InternalGridLayout extends GridLayout implements InternalPart {

    public InternalGridLayout(int columns, int rows) {
        super(columns, rows);
    }

    @Override
    public boolean isSuitableFor(Component component) {
        return false;
    }

    @Override
    public Component getOwner() {
        return null;
    }

    @Override
    public void setOwner(Component owner) {

    }
}
