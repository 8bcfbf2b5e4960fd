// Stand-in for IntelliJ's com.intellij.openapi.ui.TextFieldWithBrowseButton (not in kotlin-compiler): a
// text field with a "..." button that runs the caller's listener (or a file chooser for the path).
package com.intellij.openapi.ui;

import java.awt.event.ActionListener;

import javax.swing.JTextField;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.Nullable;

public class TextFieldWithBrowseButton extends ComponentWithBrowseButton<JTextField> {
    public TextFieldWithBrowseButton() {
        this(new JTextField(), null);
    }

    public TextFieldWithBrowseButton(JTextField field) {
        this(field, null);
    }

    public TextFieldWithBrowseButton(ActionListener browseActionListener) {
        this(new JTextField(), browseActionListener);
    }

    public TextFieldWithBrowseButton(ActionListener browseActionListener, @Nullable Disposable parentDisposable) {
        this(new JTextField(), browseActionListener);
    }

    public TextFieldWithBrowseButton(JTextField field, @Nullable ActionListener browseActionListener) {
        super(field, browseActionListener);
    }

    public JTextField getTextField() {
        return getChildComponent();
    }

    public String getText() {
        return getTextField().getText();
    }

    public void setText(String text) {
        getTextField().setText(text);
    }

    public void setEditable(boolean editable) {
        getTextField().setEditable(editable);
    }

    public boolean isEditable() {
        return getTextField().isEditable();
    }

    public void addBrowseFolderListener(TextBrowseFolderListener listener) {
        listener.setTextField(getTextField());
        addActionListener(listener);
    }

    public void addBrowseFolderListener(@Nullable String title, @Nullable String description, @Nullable Project project,
                                        FileChooserDescriptor descriptor) {
        if (title != null) {
            descriptor.setTitle(title);
        }
        if (description != null) {
            descriptor.setDescription(description);
        }
        addBrowseFolderListener(new TextBrowseFolderListener(descriptor, project));
    }
}
