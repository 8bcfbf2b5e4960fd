/*
 * Quick fix that replaces a reported Java annotation with a new one written as @name, optionally
 * carrying over the old annotation's value attribute. It then imports the class with the given
 * fully qualified name. The short name builds the annotation text, while the qualified name drives
 * the label and the class lookup. The two must therefore denote the same annotation for the import
 * to make the new text resolve. All PSI edits happen in a single write action.
 */
package com.telsaria.studio.intellij.inspection.fix;

import com.telsaria.studio.intellij.CubaResourceBundle;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiAnnotationMemberValue;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElementFactory;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.codeStyle.CodeStyleSettingsManager;
import com.intellij.psi.impl.source.codeStyle.ImportHelper;
import com.intellij.psi.search.GlobalSearchScope;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class ReplaceAnnotationFix implements LocalQuickFix {

    /**
     * This is the text written after @ in the new annotation; it is inserted as given.
     */
    String name;
    /**
     * The fully qualified name is used for the label and to find the class to import.
     */
    String annotationFqn;
    /**
     * When true, an explicitly written value attribute of the old annotation is copied into the
     * new one.
     */
    boolean migrateValueAttr;

    public ReplaceAnnotationFix(String name, String annotationFqn, boolean migrateValueAttr) {
        this.name = name;
        this.annotationFqn = annotationFqn;
        this.migrateValueAttr = migrateValueAttr;
    }

    @Nls
    @NotNull
    @Override
    public String getName() {
        return CubaResourceBundle.message("cuba.inspections.replaceAnnotation", annotationFqn);
    }

    @Nls
    @NotNull
    @Override
    public String getFamilyName() {
        return getName();
    }

    @Override
    public void applyFix(@NotNull final Project project, @NotNull ProblemDescriptor problemDescriptor) {
        if (!(problemDescriptor.getPsiElement() instanceof PsiAnnotation)) {
            return;
        }

        PsiAnnotation problemAnnotation = (PsiAnnotation) problemDescriptor.getPsiElement();
        ApplicationManager.getApplication().runWriteAction(new Runnable() {
            @Override
            public void run() {

                JavaPsiFacade facade = JavaPsiFacade.getInstance(project);
                PsiElementFactory elementFactory = facade.getElementFactory();

                // The file is captured before replace, because the old annotation is detached
                // afterwards and the import must go into this same file.
                PsiJavaFile containingFile = (PsiJavaFile) problemAnnotation.getContainingFile();

                PsiAnnotation annotation;

                // findDeclaredAttributeValue sees only attributes written in source, so a default
                // value is never migrated. For example, @Old("x") with migration on becomes
                // @New("x"), while @Old(value = "x", other = 1) also becomes @New("x"), dropping
                // the other attribute.
                PsiAnnotationMemberValue value = problemAnnotation.findDeclaredAttributeValue("value");
                if (migrateValueAttr && value != null) {
                    // Passing the old annotation's context lets the new one be parsed as if it
                    // stood in the same place.
                    annotation = elementFactory.createAnnotationFromText(String.format("@%s(%s)", name, value.getText()),
                            problemAnnotation.getContext());
                } else {
                    annotation = elementFactory.createAnnotationFromText("@" + name, problemAnnotation.getContext());
                }

                problemAnnotation.replace(annotation);

                // allScope searches libraries as well as project sources. If no class is found, no
                // import is added and the new annotation stays exactly as written.
                PsiClass psiClass = facade.findClass(annotationFqn, GlobalSearchScope.allScope(project));
                if (psiClass != null) {
                    // The helper follows the project's code style settings when it inserts the
                    // import.
                    ImportHelper importHelper = new ImportHelper(
                            CodeStyleSettingsManager.getSettings(project));
                    importHelper.addImport(containingFile, psiClass);
                }

            }
        });
    }
}
