/*
 * Prefills IntelliJ's single-element type migration dialog with the element's type written without
 * its annotations, and puts the old annotations back onto the new type when the user types none.
 * The constructor keeps the combo box's type code fragment only when the element's type carries
 * annotations and the focused component is an EditorComboBox. getMigrationType reads that
 * fragment, and falls back to the base dialog when it was never set. invokeRefactoring runs the
 * processor and, once preparation succeeds, commits VaadinFileEditor state and closes the dialog.
 */
package com.telsaria.studio.intellij.ui.entity.attr;

import com.telsaria.studio.backend.VaadinFileEditor;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiType;
import com.intellij.psi.PsiTypeCodeFragment;
import com.intellij.refactoring.BaseRefactoringProcessor;
import com.intellij.refactoring.typeMigration.TypeMigrationLabeler;
import com.intellij.refactoring.typeMigration.ui.TypeMigrationDialog;
import com.intellij.ui.EditorComboBox;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AttributeTypeMigrationDialog extends TypeMigrationDialog.SingleElement {
    private static final Logger LOG = Logger.getInstance(AttributeTypeMigrationDialog.class);
    /**
     * Stays null unless the constructor reaches its end; getMigrationType uses null to choose the
     * inherited behaviour.
     */
    private PsiTypeCodeFragment myTypeCodeFragment;

    public AttributeTypeMigrationDialog(@NotNull Project project, @NotNull PsiElement[] roots) {
        super(project, roots);

        PsiType psiType = TypeMigrationLabeler.getElementType(myRoots[0]);
        if (psiType == null) {
            return;
        }

        String originalType = psiType.getCanonicalText();

        // Equal texts mean the type has no annotations, so the base dialog's prefill is left
        // alone; a type carrying a nullability annotation prints differently with annotations
        // included and goes on.
        if (originalType.equals(psiType.getCanonicalText(true))) {
            return;
        }
        if (!(getPreferredFocusedComponent() instanceof EditorComboBox)) {
            return;
        }

        EditorComboBox comboBox = (EditorComboBox) getPreferredFocusedComponent();
        Document document = comboBox.getDocument();
        myTypeCodeFragment =
                (PsiTypeCodeFragment) PsiDocumentManager.getInstance(project).getPsiFile(document);

        // The history and the visible text both get the plain canonical form, so the user edits
        // the type without its annotations.
        comboBox.setHistory(new String[] { originalType });
        comboBox.setText(originalType);
    }

    @Override
    @Nullable
    public PsiType getMigrationType() {
        if (myTypeCodeFragment == null) {
            return super.getMigrationType();
        }
        try {
            PsiType oldPsiType = TypeMigrationLabeler.getElementType(myRoots[0]);
            PsiType type = myTypeCodeFragment.getType();
            // The parsed type is returned unchanged when the element has no type, when the user
            // wrote annotations, or when the old type had none to carry over.
            if (oldPsiType == null
                    || type.getAnnotations().length != 0
                    || oldPsiType.getAnnotations().length == 0) {
                return type;
            }
            // Copies the old type's annotations onto the user's type, so an annotated field keeps
            // them after migration.
            return type.annotate(oldPsiType.getAnnotationProvider());
        } catch (PsiTypeCodeFragment.TypeSyntaxException | PsiTypeCodeFragment.NoTypeException e) {
            LOG.debug(e);
            return null;
        }
    }

    @Override
    protected void invokeRefactoring(BaseRefactoringProcessor processor) {
        // The callback runs on the Swing thread after preparation succeeds; editor state is
        // committed first, then the dialog closes with the OK code.
        processor.setPrepareSuccessfulSwingThreadCallback(
                () -> {
                    VaadinFileEditor.commitAll(myProject);
                    close(DialogWrapper.OK_EXIT_CODE);
                });
        processor.setPreviewUsages(isPreviewUsages());
        processor.run();
    }
}
