// Stand-in for IntelliJ's com.intellij.openapi.ui.DialogWrapper (IDE platform, not in
// kotlin-compiler): a plain modal Swing dialog with the subclass's center panel and OK / Cancel.
// OK closes it only when doValidate accepts the input; Cancel or closing the window answers false.
package com.intellij.openapi.ui;

import com.intellij.openapi.project.Project;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import org.jetbrains.annotations.Nullable;

public abstract class DialogWrapper {
    /** Bounds of the dialogs that name a dimension key, kept while the host runs. */
    private static final Map<String, Rectangle> BOUNDS = new ConcurrentHashMap<>();

    /** The dialog's help; the host has no help topics to show. */
    protected final Action myHelpAction = new AbstractAction("Help") {
        @Override
        public void actionPerformed(ActionEvent e) {
        }
    };

    private final Project project;
    private String title = "";
    private JPanel content;
    private JLabel errorLabel;
    private JDialog dialog;
    private boolean ok;

    protected DialogWrapper(@Nullable Project project) {
        this.project = project;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** Builds the dialog's content: the center panel, the validation message and the buttons. */
    protected void init() {
        content = new JPanel(new BorderLayout());
        JComponent centerPanel = createCenterPanel();
        if (centerPanel != null) {
            content.add(centerPanel, BorderLayout.CENTER);
        }

        errorLabel = new JLabel(" ");
        errorLabel.setForeground(Color.RED);
        JButton okButton = new JButton(new AbstractAction("OK") {
            @Override
            public void actionPerformed(ActionEvent e) {
                doOk();
            }
        });
        JButton cancelButton = new JButton(new AbstractAction("Cancel") {
            @Override
            public void actionPerformed(ActionEvent e) {
                close(false);
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(okButton);
        buttons.add(cancelButton);
        JPanel south = new JPanel(new BorderLayout());
        south.add(errorLabel, BorderLayout.CENTER);
        south.add(buttons, BorderLayout.EAST);
        content.add(south, BorderLayout.SOUTH);
    }

    /** Key under which the dialog's size and position are remembered between openings; null: none. */
    @Nullable
    protected String getDimensionServiceKey() {
        return null;
    }

    @Nullable
    protected abstract JComponent createCenterPanel();

    @Nullable
    protected ValidationInfo doValidate() {
        return null;
    }

    /** Shows the dialog modally; true once the user has pressed OK and the input was accepted. */
    public boolean showAndGet() {
        if (content == null) {
            init();
        }
        ok = false;
        dialog = new JDialog((java.awt.Frame) null, title, true);
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        dialog.setContentPane(content);
        dialog.pack();
        String key = getDimensionServiceKey();
        Rectangle bounds = key != null ? BOUNDS.get(key) : null;
        if (bounds != null) {
            dialog.setBounds(bounds);
        } else {
            dialog.setLocationRelativeTo(null);
        }
        dialog.setVisible(true);
        if (key != null) {
            BOUNDS.put(key, dialog.getBounds());
        }
        dialog = null;
        return ok;
    }

    private void doOk() {
        ValidationInfo info = doValidate();
        if (info != null) {
            errorLabel.setText(info.message);
            return;
        }
        close(true);
    }

    private void close(boolean accepted) {
        ok = accepted;
        if (dialog != null) {
            dialog.setVisible(false);
            dialog.dispose();
        }
    }
}
