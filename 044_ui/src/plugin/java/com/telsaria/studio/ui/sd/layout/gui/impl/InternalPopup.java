/*
 * A vertical content area tied to a PopupButton: it asks that button, through canContain, before
 * it accepts each child, and it makes itself the parent of any child whose parent is still null
 * after adding.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.InternalPart;
import com.telsaria.studio.ui.sd.layout.gui.XmlTagOwner;
import com.vaadin.ui.Component;
import com.vaadin.ui.VerticalLayout;

@DisplayName("popup")
public class InternalPopup extends VerticalLayout implements InternalPart, XmlTagOwner {
    private PopupButton owner;

    public InternalPopup(PopupButton owner) {
        this.owner = owner;
    }

    @Override
    public boolean isSuitableFor(Component c) {
        return c instanceof PopupButton;
    }

    @Override
    public Component getOwner() {
        return owner;
    }

    /**
     * An owner of any other type is ignored, and the current owner stays.
     */
    @Override
    public void setOwner(Component owner) {
        if (owner instanceof PopupButton) {
            this.owner = (PopupButton) owner;
        }
    }

    @Override
    public void addComponent(Component c) {
        check(c);
        super.addComponent(c);
        processParent(c);
    }

    @Override
    public void addComponent(Component c, int index) {
        check(c);
        super.addComponent(c, index);
        processParent(c);
    }

    @Override
    public void addComponents(Component... components) {
        // Each component is checked and added in turn, so a rejection part way through throws
        // after the earlier ones have already been added.
        for (Component c : components) {
            check(c);
            super.addComponent(c);
            processParent(c);
        }
    }

    private void processParent(Component c) {
        if (c.getParent() == null) {
            c.setParent(this);
        }
    }

    private void check(Component c) {
        // The owner must be non-null before any add, or this line throws NullPointerException; a
        // refused component is rejected before it reaches the layout.
        if (!owner.canContain(c)) {
            throw new UnsupportedOperationException("PopupButton has actions defined or some component already added");
        }
    }
}
