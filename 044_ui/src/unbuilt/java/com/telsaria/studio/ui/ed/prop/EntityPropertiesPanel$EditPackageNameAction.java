package com.telsaria.studio.ui.ed.prop;

import com.telsaria.studio.ui.common.vaadin.picker.AbstractPickerField;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.TransactionGuard;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.JavaDirectoryService;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiPackage;
import com.intellij.refactoring.rename.PsiElementRenameHandler;
import com.vaadin.ui.Button;

class EntityPropertiesPanel$EditPackageNameAction extends AbstractPickerField.Action {
    final EntityPropertiesPanel owner;

    public EntityPropertiesPanel$EditPackageNameAction(EntityPropertiesPanel owner) {
        super("editPackageNameAction");
        this.owner = owner;
    }

    protected void actionPerformed(Button.ClickEvent event, AbstractPickerField field) {
        // Runs later on the IDE application thread. The pointer is resolved then, and a stale
        // class makes this do nothing.
        ApplicationManager.getApplication().invokeLater(() -> {
            PsiClass psiClass = (PsiClass)this.owner.entityPointer.getElement();
            if (psiClass == null) {
            } else {
                PsiDirectory psiDirectory = psiClass.getContainingFile().getParent();
                // Null when the directory is not a package in source roots.
                PsiPackage psiPackage = JavaDirectoryService.getInstance().getPackageInSources(psiDirectory);
                // rename the package when the class lies in sources, otherwise the class itself
                TransactionGuard.getInstance().submitTransactionAndWait(() -> {
                    if (psiPackage == null) {
                        PsiElementRenameHandler.rename(psiClass, this.owner.project, psiDirectory, (Editor)null);
                    } else {
                        PsiElementRenameHandler.rename(psiPackage, this.owner.project, psiDirectory, (Editor)null);
                    }

                });
            }
        });
    }
}
