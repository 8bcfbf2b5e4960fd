// Stand-in for IntelliJ's com.intellij.ui.HideableDecorator (IDE platform, not in kotlin-compiler):
// puts a titled toggle on top of a panel that shows or hides the content component below it,
// hidden at first; turning it on or off goes through on() and off(), which subclasses extend.
package com.intellij.ui;

import java.awt.BorderLayout;
import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;

public class HideableDecorator {
    private final JPanel panel;
    private final JToggleButton toggle;
    private final boolean adjustWindow;
    private JComponent content;

    public HideableDecorator(@NotNull JPanel panel, @NotNull String title, boolean adjustWindow) {
        this.panel = panel;
        this.adjustWindow = adjustWindow;
        this.toggle = new JToggleButton(title);
        toggle.addActionListener(e -> {
            if (toggle.isSelected()) {
                on();
            } else {
                off();
            }
        });
        panel.add(toggle, BorderLayout.NORTH);
    }

    public void setContentComponent(JComponent content) {
        if (this.content != null) {
            panel.remove(this.content);
        }
        this.content = content;
        if (content != null) {
            panel.add(content, BorderLayout.CENTER);
        }
        update();
    }

    public void setOn(boolean on) {
        toggle.setSelected(on);
        if (on) {
            on();
        } else {
            off();
        }
    }

    protected void on() {
        update();
    }

    protected void off() {
        update();
    }

    private void update() {
        if (content != null) {
            content.setVisible(toggle.isSelected());
        }
        panel.revalidate();
        if (adjustWindow) {
            Window window = SwingUtilities.getWindowAncestor(panel);
            if (window != null) {
                window.pack();
            }
        }
    }
}
