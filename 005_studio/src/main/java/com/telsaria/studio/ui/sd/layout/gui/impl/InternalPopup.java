/*
 * The content layout of a PopupButton. It keeps a reference back to its owner and checks every
 * child added through either addComponent overload with the owner's canContain. Children the owner
 * refuses cause an UnsupportedOperationException.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.ui.sd.layout.gui.InternalPart;
import com.vaadin.ui.Component;
import com.vaadin.ui.VerticalLayout;

public class InternalPopup extends VerticalLayout implements InternalPart {

    private PopupButton owner;

    public InternalPopup(PopupButton owner) {
        this.owner = owner;
    }

    @Override
    public boolean isSuitableFor(Component component) {
        return component instanceof PopupButton;
    }

    @Override
    public Component getOwner() {
        return owner;
    }

    @Override
    public void setOwner(Component owner) {
        // An owner that is not a PopupButton is ignored without error, and the previous owner is
        // kept.
        if (owner instanceof PopupButton)
            this.owner = (PopupButton) owner;
    }

    @Override
    public void addComponent(Component c) {
        check(c);
        super.addComponent(c);
    }

    @Override
    public void addComponent(Component c, int index) {
        check(c);
        super.addComponent(c, index);
    }

    private void check(Component c) {
        // Requires a non-null owner; the check runs before super.addComponent, so a refused child
        // is never attached.
        if (!owner.canContain(c))
            throw new UnsupportedOperationException("PopupButton has actions defined or some component already added");
    }
}
