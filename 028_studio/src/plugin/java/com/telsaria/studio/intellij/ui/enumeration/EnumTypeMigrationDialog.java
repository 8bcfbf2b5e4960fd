/*
 * Opens the platform's single-element type migration dialog for one PSI element, with the target
 * type fixed to the given class type and its selector locked.
 */
package com.telsaria.studio.intellij.ui.enumeration;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiType;
import com.intellij.refactoring.typeMigration.ui.TypeMigrationDialog;
import com.intellij.ui.EditorComboBox;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class EnumTypeMigrationDialog extends TypeMigrationDialog.SingleElement {
    private final PsiClassType newType;

    EnumTypeMigrationDialog(@NotNull Project project, @NotNull PsiElement  element, PsiClassType newType) {
        super(project, new PsiElement[]{element});
        this.newType = newType;

        // The selector is filled and disabled only when the focused component is an
        // EditorComboBox; otherwise the constructor leaves it as it is.
        if (!(getPreferredFocusedComponent() instanceof EditorComboBox)) return;
        EditorComboBox comboBox = (EditorComboBox) getPreferredFocusedComponent();
        comboBox.setText(this.newType.getPresentableText());
        comboBox.setHistory(new String[] {this.newType.getPresentableText()});
        comboBox.setEnabled(false);
    }

    @Override
    public @Nullable PsiType getMigrationType() {
        // This always returns the constructor's type, whatever text the combo box holds.
        return newType;
    }
}
