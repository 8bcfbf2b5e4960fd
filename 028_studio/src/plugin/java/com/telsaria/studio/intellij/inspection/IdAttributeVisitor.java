/*
 * Flags a field named id, in any letter case, when the first entity that MetadataUtil finds in the
 * field's file is embeddable; the finding carries no quick fix.
 */
package com.telsaria.studio.intellij.inspection;

import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.intellij.CubaResourceBundle;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.progress.ProgressIndicatorProvider;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class IdAttributeVisitor extends PsiElementVisitor {

    private ProblemsHolder holder;

    IdAttributeVisitor(@NotNull ProblemsHolder holder) {
        this.holder = holder;
    }

    public void visitElement(@Nullable PsiElement element) {
        // Cancellation is checked for every element before any filtering, so an interrupted run
        // stops promptly.
        ProgressIndicatorProvider.checkCanceled();

        // The instanceof test also rejects a null element.
        if (!(element instanceof PsiField)) {
            return;
        }

        PsiFile psiFile = element.getContainingFile();

        // The entity comes from the file, not from the field's own class, so when one file holds
        // several classes the first entity decides.
        Entity entity = MetadataUtil.getFirstEntity(psiFile);
        if (entity == null) {
            return;
        }

        PsiField field = (PsiField) element;

        // The comparison ignores case, so "ID" and "Id" are reported too.
        // String.equalsIgnoreCase for StringUtil.equalsIgnoreCase, which kotlin-compiler's StringUtil lacks
        if (entity.isEmbeddable() && IdAttributeInEmbeddedEntity.ID_FIELD_NAME.equalsIgnoreCase(field.getName())) {
            holder.registerProblem(field, CubaResourceBundle.message("cuba.inspection.idAttributeInEmbeddedEntity.description"));
        }
    }
}
