// Stand-in for IntelliJ's com.intellij.openapi.ui.FixedSizeButton (not in kotlin-compiler): a square
// "..." button as high as the component it stands beside.
package com.intellij.openapi.ui;

import java.awt.Dimension;

import javax.swing.JButton;
import javax.swing.JComponent;

public class FixedSizeButton extends JButton {
    private final JComponent attachedComponent;

    public FixedSizeButton(JComponent attachedComponent) {
        super("...");
        this.attachedComponent = attachedComponent;
    }

    @Override
    public Dimension getPreferredSize() {
        int size = attachedComponent != null ? attachedComponent.getPreferredSize().height : super.getPreferredSize().height;
        return new Dimension(size, size);
    }
}
