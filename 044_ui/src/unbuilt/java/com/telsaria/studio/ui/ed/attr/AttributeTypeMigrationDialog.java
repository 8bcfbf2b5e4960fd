/*
 * Shows a single-element type migration dialog that handles annotated types specially. When the
 * element's current type carries annotations, the type editor is prefilled with the unannotated
 * canonical text. If the user then enters a type with no annotations, the old annotations are
 * applied to it. The constructor keeps the editor's type code fragment only in that case, and
 * getMigrationType reads the new type from it; otherwise getMigrationType defers to the
 * superclass.
 */
package com.telsaria.studio.ui.ed.attr;

import com.telsaria.studio.backend.VaadinFileEditor;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiType;
import com.intellij.psi.PsiTypeCodeFragment;
import com.intellij.psi.PsiTypeCodeFragment$NoTypeException;
import com.intellij.psi.PsiTypeCodeFragment$TypeSyntaxException;
import com.intellij.refactoring.BaseRefactoringProcessor;
import com.intellij.refactoring.typeMigration.TypeMigrationLabeler;
import com.intellij.refactoring.typeMigration.ui.TypeMigrationDialog$SingleElement;
import com.intellij.ui.EditorComboBox;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AttributeTypeMigrationDialog extends TypeMigrationDialog$SingleElement {

    private static final Logger LOG = Logger.getInstance(AttributeTypeMigrationDialog.class);

    private PsiTypeCodeFragment myTypeCodeFragment;

    public AttributeTypeMigrationDialog(@NotNull final Project project, @NotNull final PsiElement[] roots) {
        super(project, roots);
        final PsiType typeElement = TypeMigrationLabeler.getElementType(myRoots[0]);
        if (typeElement == null) {
            return;
        }
        final String canonicalText = typeElement.getCanonicalText();
        // If the text with annotations equals the text without, the type has none and the
        // superclass's own editor setup is left untouched.
        if (canonicalText.equals(typeElement.getCanonicalText(true))) return;
        if (!(getPreferredFocusedComponent() instanceof EditorComboBox)) return;
        final EditorComboBox preferredFocusedComponent = (EditorComboBox) getPreferredFocusedComponent();
        final Document document = preferredFocusedComponent.getDocument();
        // This fragment is the PSI file behind the combo box's document, so parsing it later
        // yields whatever type the user typed.
        myTypeCodeFragment = (PsiTypeCodeFragment) PsiDocumentManager.getInstance(project).getPsiFile(document);
        preferredFocusedComponent.setHistory(new String[]{canonicalText});
        preferredFocusedComponent.setText(canonicalText);
    }

    @Nullable
    @Override
    public PsiType getMigrationType() {
        // Null means the constructor returned early (no type, no annotations, or no combo box
        // editor).
        if (myTypeCodeFragment == null) {
            return super.getMigrationType();
        }
        try {
            PsiType oldType = TypeMigrationLabeler.getElementType(myRoots[0]);
            PsiType newType = myTypeCodeFragment.getType();

            // carry the old type's annotations over when the new type has none
            if(oldType != null && newType.getAnnotations().length == 0 && oldType.getAnnotations().length > 0) {
                newType = newType.annotate(oldType.getAnnotationProvider());
            }

            return newType;
        } catch (PsiTypeCodeFragment$TypeSyntaxException | PsiTypeCodeFragment$NoTypeException e) {
            LOG.debug(e);
        }
        return null;
    }

    protected void invokeRefactoring(final BaseRefactoringProcessor processor) {
        // The dialog is closed with the OK exit code only from this callback, after commitAll for
        // the project, once the processor reports a successful prepare.
        processor.setPrepareSuccessfulSwingThreadCallback(() -> {
            VaadinFileEditor.commitAll(myProject);
            close(DialogWrapper.OK_EXIT_CODE);
        });
        processor.setPreviewUsages(isPreviewUsages());
        processor.run();
    }
}
