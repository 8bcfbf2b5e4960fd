/*
 * A Tree that implements InternalPart with inert methods: no component is suitable for it, it
 * reports no owner, and setOwner ignores its argument.
 */
package com.telsaria.studio.ui.sd.layout.components;

import com.telsaria.studio.ui.sd.layout.gui.InternalPart;
import com.vaadin.ui.Component;
import com.vaadin.ui.Tree;

public class InternalTree extends Tree implements InternalPart {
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
