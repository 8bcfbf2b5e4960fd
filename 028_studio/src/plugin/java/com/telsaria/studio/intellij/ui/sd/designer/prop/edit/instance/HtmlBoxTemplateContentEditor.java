/*
 * Modal dialog for editing an HTML box template in an HTML-aware text field. `editProperty` stores
 * the commit listener, fills the field from the "templateContents" property, and shows the dialog.
 * OK builds a new `HtmlBoxTemplateContent` from the text, hands it to the listener, and closes.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.edit.instance;

import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler.CommitListener;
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
        // Lets Ctrl+Enter confirm the dialog as OK does.
        this.isCtrlEnterCommitShortcut = true;
        setResizable(false);
        // `contentField` is assigned in `createCenterPanel`, so `editProperty` relies on this
        // setup having already built the panel.
        init();
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        JPanel panel = new JPanel(new BorderLayout());

        contentField = new LanguageTextField(HTMLLanguage.INSTANCE, project, "", false);
        panel.add(contentField, BorderLayout.CENTER);
        // Minimum size of 500 by 300 pixels keeps the editor usable, since the dialog cannot be
        // resized.
        panel.setMinimumSize(new Dimension(500, 300));
        return panel;
    }

    @Override
    public void editProperty(@Nullable Object instance, CommitListener commitListener) {
        this.commitListener = commitListener;
        // The instance is expected to be a `ValueModel` holding the template text under
        // "templateContents".
        contentField.setText(instance == null ? null : (String) ((ValueModel) instance).getPropertyValue("templateContents"));
        contentField.requestFocus();
        show();
    }

    @Override
    protected void doOKAction() {
        // A new object is committed each time; the instance passed to `editProperty` is left as it
        // was.
        HtmlBoxTemplateContent item = new HtmlBoxTemplateContent();
        item.setPropertyValue("templateContents", contentField.getText());
        commitListener.commitValue(item);
        // The dialog closes only after the listener has received the value.
        close(0);
    }
}
