/*
 * Modal dialog that shows a given string in a scrollable 500 by 500 text area.
 */
package com.telsaria.studio.intellij.ui;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.ui.components.JBScrollPane;

import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class TextAreaPopup extends DialogWrapper {

    private String text;

    public TextAreaPopup(Project project, String text) {
        super(project);
        this.text = text;
        // init builds the center panel, which reads text, so text must be assigned before this
        // call.
        init();
    }

    @Override
    protected JComponent createCenterPanel() {
        JTextArea textArea = new JTextArea();
        textArea.setText(text);
        JScrollPane scrollPane = new JBScrollPane(textArea);
        scrollPane.setPreferredSize(new Dimension(500, 500));
        return scrollPane;
    }
}
