/*
 * Editor action that starts the live template named "field" from the "Cuba" template group at the
 * caret. The template is looked up again on every update and invoke, and update shows the action
 * only where that template exists and applies at the caret offset.
 */
package com.telsaria.studio.intellij.action;

import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.intellij.codeInsight.actions.SimpleCodeInsightAction;
import com.intellij.codeInsight.template.TemplateManager;
import com.intellij.codeInsight.template.impl.TemplateImpl;
import com.intellij.codeInsight.template.impl.TemplateManagerImpl;
import com.intellij.codeInsight.template.impl.TemplateSettings;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;

public class AddFieldToFormAction extends SimpleCodeInsightAction {
    @Override
    public void invoke(@NotNull Project project, @NotNull Editor editor, @NotNull PsiFile file) {
        TemplateManager templateManager = TemplateManager.getInstance(project);
        TemplateImpl template = getTemplate();
        // Update and invoke look the template up separately, so it can be missing here. In that
        // case a warning notification is shown and nothing is inserted.
        if (template == null) {
            CubaNotificationsManager.showNotification("Unable to find field template", "", NotificationType.WARNING, project);
            return;
        }
        templateManager.startTemplate(editor, template);
    }

    private TemplateImpl getTemplate() {
        return TemplateSettings.getInstance().getTemplate("field", "Cuba");
    }

    @Override
    protected void update(@NotNull Presentation presentation, @NotNull Project project, @NotNull Editor editor, @NotNull PsiFile file) {
        TemplateImpl template = getTemplate();
        // Visibility, not just enablement, is switched off, so the item is absent wherever the
        // template cannot run.
        presentation.setVisible(template != null && TemplateManagerImpl.isApplicable(file, editor.getCaretModel().getOffset(), template));
    }
}
