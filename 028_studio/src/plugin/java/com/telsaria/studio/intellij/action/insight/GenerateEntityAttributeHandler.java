/*
 * Opens an attribute-editing dialog for the class at the caret. The editor entry point first
 * checks that the document may be written and that the caret sits inside a class that is not an
 * interface. The static invoke then commits pending edits, builds a fresh attribute model and
 * queues the dialog to be shown later on the UI thread.
 */
package com.telsaria.studio.intellij.action.insight;

import com.telsaria.studio.backend.model.EntityAttributeModel;
import com.telsaria.studio.backend.model.EntityPsi;
import com.telsaria.studio.host.HostFileDocuments;
import com.telsaria.studio.intellij.ui.entity.EntityAttributeEditDialog;
import com.intellij.codeInsight.CodeInsightActionHandler;
import com.intellij.codeInsight.generation.OverrideImplementUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;

public class GenerateEntityAttributeHandler implements CodeInsightActionHandler {
    @Override
    public void invoke(@NotNull Project project, @NotNull Editor editor, @NotNull PsiFile file) {
        // Stops before any lookup when writing to the document is refused.
        if (!HostFileDocuments.requestWriting(editor.getDocument(), project)) {
            return;
        }

        PsiClass target = OverrideImplementUtil.getContextClass(project, editor, file, false);
        // A null context means the caret is outside any class. Interfaces are skipped as well, so
        // only classes reach the dialog.
        if (target == null || target.isInterface()) {
            return;
        }

        invoke(project, editor, target, true);
    }

    public static void invoke(@NotNull final Project project, @NotNull final Editor editor, final PsiClass target, final boolean fromEditor) {
        // Committing first brings the class PSI in line with typed but uncommitted text, so the
        // entity view built next reads current members.
        PsiDocumentManager.getInstance(project).commitDocument(editor.getDocument());

        EntityPsi entityPsi = EntityPsi.getInstance(target);
        EntityAttributeModel attributeModel = new EntityAttributeModel();
        // A new attribute starts with embedded-parameter nulls disallowed.
        attributeModel.setEmbeddedParamNullAllowed(false);

        final EntityAttributeEditDialog dialog = new EntityAttributeEditDialog(project, entityPsi, attributeModel, editor, fromEditor);
        // init and show are queued with invokeLater, so they run after this method has returned
        // rather than inside the current call.
        ApplicationManager.getApplication().invokeLater(
                () -> {
                    dialog.init();
                    dialog.show();
                }
        );
    }
}
