// Stand-in for IntelliJ's com.intellij.ui.components.panels.OpaquePanel (not in kotlin-compiler): a Swing
// panel that paints its background.
package com.intellij.ui.components.panels;

import javax.swing.JPanel;

public class OpaquePanel extends JPanel {
    public OpaquePanel() {
        setOpaque(true);
    }
}
