// Stand-in for IntelliJ's com.intellij.openapi.ui.TextFieldWithBrowseButton (not in kotlin-compiler): a
// text field with a "..." button that runs the caller's listener (or a file chooser for the path); its text is read and set as a TextAccessor's.
package com.intellij.openapi.ui;

import com.intellij.ui.TextAccessor;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionListener;

import javax.swing.JTextField;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.util.ui.ComponentWithEmptyText;
import com.intellij.util.ui.StatusText;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TextFieldWithBrowseButton extends ComponentWithBrowseButton<JTextField> implements TextAccessor {
    public TextFieldWithBrowseButton() {
        this(new EmptyTextField(), null);
    }

    public TextFieldWithBrowseButton(JTextField field) {
        this(field, null);
    }

    public TextFieldWithBrowseButton(ActionListener browseActionListener) {
        this(new EmptyTextField(), browseActionListener);
    }

    /**
     * The parent disposable is ignored in this stub, while IntelliJ's constructor registers the
     * field to be disposed together with that parent.
     */
    public TextFieldWithBrowseButton(ActionListener browseActionListener, @Nullable Disposable parentDisposable) {
        this(new EmptyTextField(), browseActionListener);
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

    /** The default field: while empty and unfocused it shows its status text in grey. */
    private static class EmptyTextField extends JTextField implements ComponentWithEmptyText {
        private final StatusText emptyText = new StatusText();

        @NotNull
        @Override
        public StatusText getEmptyText() {
            return emptyText;
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            String text = emptyText.getText();
            if (getText().isEmpty() && !isFocusOwner() && !text.isEmpty()) {
                Insets insets = getInsets();
                g.setColor(Color.GRAY);
                g.setFont(getFont());
                g.drawString(text, insets.left + 2, insets.top + g.getFontMetrics().getAscent());
            }
        }
    }
}
