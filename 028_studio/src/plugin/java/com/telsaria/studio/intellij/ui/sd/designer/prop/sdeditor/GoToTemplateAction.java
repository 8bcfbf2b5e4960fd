/*
 * Field action that opens the HTML template named in the owning editor's text in an IDE editor
 * tab. It finds the file through SdHtmlTemplateEditor.getSelectedTemplate, so it can only open
 * names present in the editor's loaded template list.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor;

import com.telsaria.studio.backend.msg.SdResourceBundle;
import com.telsaria.studio.intellij.util.swing.SFieldWithActions.FieldAction;
import com.telsaria.studio.ui.sd.layout.model.HtmlTemplateInfo;
import com.intellij.icons.AllIcons;
import com.intellij.ide.util.PsiNavigationSupport;
import com.intellij.openapi.actionSystem.AnActionEvent;

import org.jetbrains.annotations.NotNull;

class GoToTemplateAction extends FieldAction {
    final SdHtmlTemplateEditor editor;

    GoToTemplateAction(SdHtmlTemplateEditor editor) {
        // The editor looks this button up by the same GO_TO_ACTION id to enable and disable it, so
        // the two must stay equal.
        super(SdHtmlTemplateEditor.GO_TO_ACTION,
                SdResourceBundle.message("HtmlTemplateField.goToTemplate.description"),
                AllIcons.General.ArrowRight);

        this.editor = editor;
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        HtmlTemplateInfo selectedTemplate = editor.getSelectedTemplate();
        if (selectedTemplate == null) {
            return;
        }

        // Opens the template file at offset 0, its start, and requests focus; blank text or text
        // matching no loaded template makes the click do nothing.
        PsiNavigationSupport.getInstance().createNavigatable(editor.project, selectedTemplate.getFile(), 0)
                .navigate(true);
    }
}
