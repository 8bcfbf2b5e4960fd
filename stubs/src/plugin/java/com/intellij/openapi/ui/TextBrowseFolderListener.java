// Stand-in for IntelliJ's com.intellij.openapi.ui.TextBrowseFolderListener (not in kotlin-compiler): the
// browse button of a text field opens a file chooser for the descriptor and puts the chosen path in the field.
package com.intellij.openapi.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JTextField;

import com.intellij.openapi.fileChooser.FileChooser;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.Nullable;

public class TextBrowseFolderListener implements ActionListener {
    private final FileChooserDescriptor descriptor;
    private final Project project;
    private JTextField textField;

    public TextBrowseFolderListener(FileChooserDescriptor descriptor) {
        this(descriptor, null);
    }

    public TextBrowseFolderListener(FileChooserDescriptor descriptor, @Nullable Project project) {
        this.descriptor = descriptor;
        this.project = project;
    }

    void setTextField(JTextField textField) {
        this.textField = textField;
    }

    @Nullable
    public Project getProject() {
        return project;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (textField == null) {
            return;
        }
        String path = FileChooser.choosePath(descriptor, textField, textField.getText());
        if (path != null) {
            textField.setText(path);
        }
    }
}
