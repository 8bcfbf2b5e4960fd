// Stand-in for IntelliJ's com.intellij.ui.components.panels.Wrapper (not in kotlin-compiler): a Swing
// panel that holds one content component in its centre, which the code can replace.
package com.intellij.ui.components.panels;

import java.awt.BorderLayout;
import java.awt.LayoutManager;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class Wrapper extends JPanel {
    public Wrapper() {
        super(new BorderLayout());
    }

    public Wrapper(JComponent content) {
        this();
        setContent(content);
    }

    public Wrapper(LayoutManager layout) {
        super(layout);
    }

    public void setContent(JComponent content) {
        removeAll();
        if (content != null) {
            add(content, BorderLayout.CENTER);
        }
        revalidate();
        repaint();
    }
}
