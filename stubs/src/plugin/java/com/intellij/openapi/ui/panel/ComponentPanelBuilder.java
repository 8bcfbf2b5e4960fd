// Stand-in for IntelliJ's com.intellij.openapi.ui.panel.ComponentPanelBuilder (not in kotlin-compiler):
// a component with its label on the left and a grey comment below it, and the comment label itself.
package com.intellij.openapi.ui.panel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

import org.jetbrains.annotations.Nullable;

public class ComponentPanelBuilder {
    private final JComponent component;
    private String label;
    private String comment;

    public ComponentPanelBuilder(JComponent component) {
        this.component = component;
    }

    public ComponentPanelBuilder withLabel(String label) {
        this.label = label;
        return this;
    }

    public ComponentPanelBuilder withComment(String comment) {
        this.comment = comment;
        return this;
    }

    public JPanel createPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        addToGrid(panel, 0);
        return panel;
    }

    /** Puts label, component and comment into row of a GridBagLayout panel. */
    public void addToGrid(JPanel panel, int row) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = row * 2;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(4, 0, 0, 8);
        if (label != null) {
            c.gridx = 0;
            panel.add(new JLabel(label), c);
        }
        c.gridx = 1;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(4, 0, 0, 0);
        panel.add(component, c);
        if (comment != null) {
            c.gridy = row * 2 + 1;
            c.insets = new Insets(2, 0, 0, 0);
            panel.add(createCommentComponent(comment, true), c);
        }
    }

    /** A small grey label for hints under a field; HTML is allowed. */
    public static JLabel createCommentComponent(@Nullable String commentText, boolean isCommentBelow) {
        JLabel label = new JLabel(commentText == null ? "" : commentText.startsWith("<html>") ? commentText
                : "<html>" + commentText + "</html>");
        label.setForeground(UIManager.getColor("Label.disabledForeground"));
        label.setFont(label.getFont().deriveFont(label.getFont().getSize2D() - 1f));
        return label;
    }
}
