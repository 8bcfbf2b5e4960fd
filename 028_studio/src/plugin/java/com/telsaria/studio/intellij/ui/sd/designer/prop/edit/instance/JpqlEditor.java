/*
 * Modal dialog for editing a JPQL query string. The query field comes from `EditorFieldFactory`.
 * `setComponent` hands a UI component to the field when the field is a `SimpleJpqlField`.
 * `editProperty` shows the current text, and OK commits the edited text as a plain `String`.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.edit.instance;

import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper;
import com.telsaria.studio.intellij.ui.util.EditorFieldFactory;
import com.telsaria.studio.intellij.ui.util.SimpleJpqlField;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler.CommitListener;
import com.intellij.openapi.project.Project;
import com.intellij.ui.EditorTextField;
import com.vaadin.ui.Component;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.Nullable;

public class JpqlEditor extends CubaDialogWrapper implements ObjectPropertyHandler {
    private CommitListener commitListener;
    private EditorTextField queryField;
    private EditorFieldFactory editorFieldFactory;

    public JpqlEditor(@Nullable Project project) {
        super(project);
        // The factory has to be set before `init`, because `createCenterPanel` uses it to build
        // the query field.
        editorFieldFactory = EditorFieldFactory.getInstance(project);
        this.isCtrlEnterCommitShortcut = true;
        setResizable(false);
        setTitle("JPA QL Editor");
        init();
    }

    public void setComponent(Component c) {
        // Has no effect unless the field is a `SimpleJpqlField`, and none while `queryField` is
        // still null.
        if (queryField instanceof SimpleJpqlField) {
            ((SimpleJpqlField)queryField).setProviderComponent(c);
        }
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        JPanel panel = new JPanel(new BorderLayout());

        queryField = editorFieldFactory.createJpqlField();
        panel.add(queryField, BorderLayout.CENTER);
        panel.setMinimumSize(new Dimension(500, 250));
        return panel;
    }

    @Override
    public void editProperty(@Nullable Object instance, CommitListener commitListener) {
        this.commitListener = commitListener;
        // The edited instance is taken to be the query text itself.
        queryField.setText((String) instance);
        queryField.requestFocus();
        show();
    }

    @Override
    protected void doOKAction() {
        // The raw string is committed, unlike the HTML editor, which wraps its text in a value
        // model.
        commitListener.commitValue(queryField.getText());
        close(0);
    }
}
