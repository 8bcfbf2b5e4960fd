// Stand-in for IntelliJ's com.intellij.refactoring.typeMigration.ui.TypeMigrationDialog (Java plug-in, not in kotlin-compiler): asks for a root's new type and changes its declared type (usages are not migrated: the core has no reference search).
package com.intellij.refactoring.typeMigration.ui;

import com.intellij.openapi.project.Project;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiType;
import com.intellij.psi.PsiTypeElement;
import com.intellij.psi.PsiVariable;
import com.intellij.refactoring.BaseRefactoringProcessor;
import com.intellij.refactoring.typeMigration.TypeMigrationLabeler;
import com.intellij.refactoring.ui.RefactoringDialog;
import com.intellij.usageView.UsageInfo;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import java.awt.BorderLayout;

public abstract class TypeMigrationDialog extends RefactoringDialog {
    protected final PsiElement[] myRoots;

    protected TypeMigrationDialog(@NotNull Project project, @NotNull PsiElement[] roots) {
        super(project, false);
        myRoots = roots;
        setTitle("Type Migration");
    }

    @Nullable
    public abstract PsiType getMigrationType();

    @Override
    protected void doAction() {
        PsiType migrationType = getMigrationType();
        if (migrationType == null) {
            return;
        }
        invokeRefactoring(new BaseRefactoringProcessor(myProject) {
            @NotNull
            @Override
            protected UsageInfo[] findUsages() {
                return UsageInfo.EMPTY_ARRAY;
            }

            @Override
            protected void performRefactoring(@NotNull UsageInfo[] usages) {
                for (PsiElement root : myRoots) {
                    PsiTypeElement typeElement = root instanceof PsiVariable ? ((PsiVariable) root).getTypeElement()
                            : root instanceof PsiMethod ? ((PsiMethod) root).getReturnTypeElement() : null;
                    if (typeElement != null && typeElement.isValid()) {
                        typeElement.replace(JavaPsiFacade.getElementFactory(myProject).createTypeElement(migrationType));
                    }
                }
            }
        });
    }

    /** The dialog for one root: a field with its type's text, parsed in the root's context. */
    public static class SingleElement extends TypeMigrationDialog {
        private final JTextField myTypeField = new JTextField(40);

        public SingleElement(@NotNull Project project, @NotNull PsiElement[] roots) {
            super(project, roots);
            PsiType type = TypeMigrationLabeler.getElementType(roots[0]);
            myTypeField.setText(type == null ? "" : type.getCanonicalText());
            init();
        }

        @Nullable
        @Override
        protected JComponent createCenterPanel() {
            JPanel panel = new JPanel(new BorderLayout(8, 0));
            panel.add(new JLabel("Migrate type to:"), BorderLayout.WEST);
            panel.add(myTypeField, BorderLayout.CENTER);
            return panel;
        }

        public JComponent getPreferredFocusedComponent() {
            return myTypeField;
        }

        @Nullable
        @Override
        public PsiType getMigrationType() {
            try {
                return JavaPsiFacade.getElementFactory(myProject).createTypeFromText(myTypeField.getText().trim(), myRoots[0]);
            } catch (IncorrectOperationException e) {
                return null;
            }
        }
    }
}
