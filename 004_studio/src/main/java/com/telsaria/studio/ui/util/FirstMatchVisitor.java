/*
 * Component visitor that records the first visited component whose class is the sample component's
 * class or a subclass of it. The match goes into slot 0 of an array the caller supplies.
 */
package com.telsaria.studio.ui.util;

import com.telsaria.studio.ui.sd.layout.ModelHelper.ComponentVisitor;
import com.vaadin.ui.Component;

final class FirstMatchVisitor implements ComponentVisitor {
    final Component type;
    final Component[] found;

    FirstMatchVisitor(Component type, Component[] found) {
        this.type = type;
        this.found = found;
    }

    @Override
    public void visit(Component component) {
        if (!type.getClass().isAssignableFrom(component.getClass())) {
            return;
        }
        // Later matches leave the first one in place, so the slot holds the earliest match in
        // visiting order.
        if (found[0] == null) {
            found[0] = component;
        }

    }
}
