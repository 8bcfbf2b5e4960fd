/*
 * Dialog that edits an HTML box's template contents as HTML text. The constructor's init builds
 * the field through createCenterPanel. editProperty loads the templateContents property, stores
 * the commit listener and shows the dialog. doOKAction then commits a new HtmlBoxTemplateContent
 * holding the edited text.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.edit.instance;

import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.model.prop.value.HtmlBoxTemplateContent;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.intellij.lang.html.HTMLLanguage;
import com.intellij.openapi.project.Project;
import com.intellij.ui.LanguageTextField;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.Nullable;

public class HtmlBoxTemplateContentEditor extends CubaDialogWrapper implements ObjectPropertyHandler {

    private Project project;
    private CommitListener commitListener;

    private LanguageTextField contentField;

    public HtmlBoxTemplateContentEditor(Project project) {
        super(project);

        this.project = project;

        isCtrlEnterCommitShortcut = true;

        setResizable(false);
        init();
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        JPanel panel = new JPanel(new BorderLayout());

        // The last argument turns off one-line mode, so the field accepts multi-line HTML; it
        // starts empty until editProperty sets its text.
        contentField = new LanguageTextField(HTMLLanguage.INSTANCE, project, "", false);

        panel.add(contentField, BorderLayout.CENTER);

        panel.setMinimumSize(new Dimension(500, 300));
        return panel;
    }

    @Override
    public void editProperty(@Nullable Object value, CommitListener commitListener) {
        this.commitListener = commitListener;

        // A null value gives the field null text; otherwise the property is read and cast to
        // String.
        contentField.setText(value == null ? null : (String) ((ValueModel) value).getPropertyValue("templateContents"));
        contentField.requestFocus();

        show();
    }

    @Override
    protected void doOKAction() {
        // A fresh value is built rather than changing the incoming one, and only templateContents
        // is set on it.
        HtmlBoxTemplateContent actionProperty = new HtmlBoxTemplateContent();
        actionProperty.setPropertyValue("templateContents", contentField.getText());
        commitListener.commitValue(actionProperty);
        close(0);
    }
}
