/*
 * Component visitor that stores in found[0] the first visited component whose class is the
 * source's class or a subclass of it, and ignores later matches. The caller passes a one-element
 * array and reads the result from it.
 */
package com.telsaria.studio.ui.util;

import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.vaadin.ui.Component;

final class SameClassComponentVisitor implements ModelHelper.ComponentVisitor {
    final Component source;
    final Component[] found;

    SameClassComponentVisitor(Component source, Component[] result) {
        this.source = source;
        found = result;
    }

    @Override
    public void visit(Component component) {
        if (source.getClass().isAssignableFrom(component.getClass())
                && found[0] == null) {
            found[0] = component;
        }
    }
}
