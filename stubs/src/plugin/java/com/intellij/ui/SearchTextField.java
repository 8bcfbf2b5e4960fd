// Stand-in for IntelliJ's com.intellij.ui.SearchTextField (not in kotlin-compiler): a panel holding a
// search text field (JBTextField) whose text and document the code reads and listens to.
package com.intellij.ui;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.event.DocumentListener;

import com.intellij.ui.components.JBTextField;

public class SearchTextField extends JPanel {
    private final JBTextField textEditor = new JBTextField();

    public SearchTextField() {
        this(true);
    }

    public SearchTextField(boolean historyEnabled) {
        this(historyEnabled, null);
    }

    public SearchTextField(boolean historyEnabled, String historyPropertyName) {
        super(new BorderLayout());
        add(textEditor, BorderLayout.CENTER);
    }

    public JBTextField getTextEditor() {
        return textEditor;
    }

    public String getText() {
        return textEditor.getText();
    }

    public void setText(String text) {
        textEditor.setText(text);
    }

    public void addDocumentListener(DocumentListener listener) {
        textEditor.getDocument().addDocumentListener(listener);
    }

    public void removeDocumentListener(DocumentListener listener) {
        textEditor.getDocument().removeDocumentListener(listener);
    }

    public void reset() {
        textEditor.setText("");
    }
}
