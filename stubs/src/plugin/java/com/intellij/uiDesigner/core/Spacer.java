// Stand-in for IntelliJ's com.intellij.uiDesigner.core.Spacer (not in kotlin-compiler): an empty
// component that takes up the free room of its grid cell.
package com.intellij.uiDesigner.core;

import java.awt.Dimension;

import javax.swing.JComponent;

public class Spacer extends JComponent {
    @Override
    public Dimension getMinimumSize() {
        return new Dimension(0, 0);
    }

    @Override
    public Dimension getPreferredSize() {
        return new Dimension(0, 0);
    }
}
