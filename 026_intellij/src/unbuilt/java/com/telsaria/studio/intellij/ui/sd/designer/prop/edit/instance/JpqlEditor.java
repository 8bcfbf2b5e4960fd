/*
 * Dialog that edits a JPQL query kept as a plain String, where the other editors here wrap values
 * in models. The constructor gets the project's EditorFieldFactory and calls init, which builds
 * the query field. editProperty loads the string and shows the dialog, and doOKAction commits the
 * field text as a String.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.edit.instance;

import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper;
import com.telsaria.studio.intellij.ui.util.EditorFieldFactory;
import com.telsaria.studio.intellij.ui.util.SimpleJpqlField;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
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

        editorFieldFactory = EditorFieldFactory.getInstance(project);

        isCtrlEnterCommitShortcut = true;
        setResizable(false);
        setTitle("JPA QL Editor");
        init();
    }

    public void setComponent(Component component) {
        // Only a SimpleJpqlField takes the component as its provider; for any other field kind the
        // call does nothing. The constructor's init has already created the field, so this can be
        // called any time after construction.
        if (queryField instanceof SimpleJpqlField) {
            ((SimpleJpqlField) queryField).setProviderComponent(component);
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
    public void editProperty(@Nullable Object value, CommitListener commitListener) {
        this.commitListener = commitListener;

        // The value is cast straight to String, so callers must pass a String or null.
        queryField.setText((String) value);
        queryField.requestFocus();

        show();
    }

    @Override
    protected void doOKAction() {
        commitListener.commitValue(queryField.getText());
        close(0);
    }
}
