/*
 * Records in matches[0] the first visited component whose class is the target's class or a
 * subclass of it; later matches are ignored. The caller passes a one-element array so it can read
 * the result after the walk.
 */
package com.telsaria.studio.ui.container2;

import com.telsaria.studio.ui.sd.layout.ModelHelper.ComponentVisitor;
import com.vaadin.ui.Component;

final class MatchingComponentVisitor implements ComponentVisitor {
    final Component target;
    final Component[] matches;

    MatchingComponentVisitor(Component target, Component[] matches) {
        this.target = target;
        this.matches = matches;
    }

    @Override
    public void visit(Component c) {
        if (target.getClass().isAssignableFrom(c.getClass()) && matches[0] == null)
            matches[0] = c;
    }
}
