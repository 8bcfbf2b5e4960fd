/*
 * Quick fix that sets one named attribute on a Java annotation to an expression given as source
 * text, and optionally imports a class looked up by fully qualified name. applyFix first resolves
 * the annotation from the problem element and gives up outside Java files. Only then does it run
 * the attribute edit and the import inside a write action. The display name, reused as family
 * name, is built in the resource bundle from the attribute name and value.
 */
package com.telsaria.studio.intellij.inspection.fix;

import com.telsaria.studio.intellij.CubaResourceBundle;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiAnnotationParameterList;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementFactory;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.codeStyle.CodeStyleSettingsManager;
import com.intellij.psi.impl.source.codeStyle.ImportHelper;
import com.intellij.psi.search.GlobalSearchScope;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AddAttributeAnnotationFix implements LocalQuickFix {

    String attrName;
    /**
     * Parsed as a Java expression when the fix runs, so it must be valid expression text, not a
     * plain string value.
     */
    String attrValue;
    /**
     * Null means only the attribute is set and no import is tried.
     */
    @Nullable
    String importFqn;

    public AddAttributeAnnotationFix(String attrName, String attrValue, @Nullable String importFqn) {
        this.attrName = attrName;
        this.attrValue = attrValue;
        this.importFqn = importFqn;
    }

    @Nls
    @NotNull
    @Override
    public String getName() {
        return CubaResourceBundle.message("cuba.inspections.addAnnotationAttribute", attrName, attrValue);
    }

    @Nls
    @NotNull
    @Override
    public String getFamilyName() {
        // Because the family name equals the display name, each attribute name and value pair
        // forms its own family.
        return getName();
    }

    @Override
    public void applyFix(@NotNull final Project project, @NotNull ProblemDescriptor problemDescriptor) {

        final PsiAnnotation psiAnnotation = getPsiAnnotation(problemDescriptor.getPsiElement());
        // Checked before the write action because the import step casts the containing file to
        // PsiJavaFile.
        if (psiAnnotation == null || !(psiAnnotation.getContainingFile() instanceof PsiJavaFile))
            return;

        ApplicationManager.getApplication().runWriteAction(new Runnable() {
            @Override
            public void run() {
                PsiElementFactory elementFactory = JavaPsiFacade.getInstance(project).getElementFactory();
                // A null context means the expression text is parsed without surrounding code to
                // resolve against.
                psiAnnotation.setDeclaredAttributeValue(attrName,
                        elementFactory.createExpressionFromText(attrValue, null));

                if (importFqn != null) {
                    final PsiClass pc = JavaPsiFacade.getInstance(project).findClass(importFqn,
                            GlobalSearchScope.allScope(project));

                    // When the class is not found in the project or its libraries, the attribute
                    // is still set and only the import is skipped.
                    if (pc != null) {
                        // add imports with code style settings
                        final ImportHelper importHelper = new ImportHelper(
                                CodeStyleSettingsManager.getSettings(project));
                        // ImportHelper places the import according to the project's code style
                        // settings, as the comment above says.
                        importHelper.addImport(((PsiJavaFile) psiAnnotation.getContainingFile()), pc);
                    }
                }
            }
        });
    }

    /**
     * The problem may sit on the annotation or on its "(...)" parameter list. Any other element,
     * including null, yields null, and applyFix then does nothing.
     */
    @Nullable
    private PsiAnnotation getPsiAnnotation(PsiElement element) {
        if (element instanceof PsiAnnotation)
            return (PsiAnnotation)element;

        if (element instanceof PsiAnnotationParameterList && element.getParent() instanceof PsiAnnotation)
            return (PsiAnnotation)element.getParent();

        return null;
    }
}
