// Stand-in for IntelliJ's com.intellij.openapi.ui.DialogWrapperPeer (not in kotlin-compiler): the Swing
// JDialog behind a DialogWrapper (none without a display, then only its root pane).
package com.intellij.openapi.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.jetbrains.annotations.Nullable;

public class DialogWrapperPeer {
    /** Client property of a text component: it keeps its own selection when the dialog opens. */
    public static final String HAVE_INITIAL_SELECTION = "AllowInitialSelection";

    private final JDialog dialog;
    private final JRootPane rootPane;

    DialogWrapperPeer(DialogWrapper wrapper, @Nullable Component parent, boolean modal) {
        if (GraphicsEnvironment.isHeadless()) {
            dialog = null;
        } else {
            Window owner = parent != null ? SwingUtilities.getWindowAncestor(parent) : null;
            dialog = owner != null ? new JDialog(owner) : new JDialog((Frame) null);
            dialog.setModal(modal);
            dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        }
        rootPane = dialog != null ? dialog.getRootPane() : new JRootPane();
    }

    @Nullable
    public JDialog getWindow() {
        return dialog;
    }

    /** The dialog's root pane (without a display, one that no window shows). */
    JRootPane getRootPane() {
        return rootPane;
    }

    void setContent(JComponent content) {
        rootPane.setContentPane(content);
    }

    public void setTitle(String title) {
        if (dialog != null) {
            dialog.setTitle(title);
        }
    }

    /** As the IDE's dialog, never smaller than its content's minimum size (setSize(0, 0) shrinks it to that). */
    public void setSize(int width, int height) {
        if (dialog != null) {
            Dimension minimum = dialog.getMinimumSize();
            dialog.setSize(Math.max(width, minimum.width), Math.max(height, minimum.height));
        }
    }

    public Dimension getSize() {
        return dialog != null ? dialog.getSize() : new Dimension();
    }

    public void pack() {
        if (dialog != null) {
            dialog.pack();
        }
    }

    public void repaint() {
        if (dialog != null) {
            dialog.repaint();
        }
    }

    public void validate() {
        if (dialog != null) {
            dialog.validate();
        }
    }

    void dispose() {
        if (dialog != null) {
            dialog.setVisible(false);
            dialog.dispose();
        }
    }
}
