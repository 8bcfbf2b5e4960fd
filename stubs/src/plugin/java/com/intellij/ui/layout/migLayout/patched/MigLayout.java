// Stand-in for IntelliJ's com.intellij.ui.layout.migLayout.patched.MigLayout (not in kotlin-compiler): the
// plain MigLayout of miglayout-swing, made from layout, column and row constraints, with its components' constraints by component.
package com.intellij.ui.layout.migLayout.patched;

import java.awt.Component;
import java.util.Map;

import net.miginfocom.layout.AC;
import net.miginfocom.layout.LC;

public class MigLayout extends net.miginfocom.swing.MigLayout {
    public MigLayout() {
        super();
    }

    public MigLayout(LC layoutConstraints) {
        super(layoutConstraints);
    }

    public MigLayout(LC layoutConstraints, AC columnConstraints) {
        super(layoutConstraints, columnConstraints);
    }

    public MigLayout(LC layoutConstraints, AC columnConstraints, AC rowConstraints) {
        super(layoutConstraints, columnConstraints, rowConstraints);
    }

    public Map<Component, Object> getComponentConstraints() {
        return getConstraintMap();
    }
}
