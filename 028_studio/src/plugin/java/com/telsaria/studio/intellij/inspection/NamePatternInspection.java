/*
 * Implements the hooks of AbstractEntityAnnotationInspection to flag entity classes that lack the
 * NamePattern annotation. isApplyInspection decides whether a class is reported, and
 * getProblemPsiElement picks the highlighted element. getFixes offers a quick fix that creates the
 * pattern, and getProblemDescriptorMessage supplies the warning text.
 */
package com.telsaria.studio.intellij.inspection;

import com.telsaria.studio.backend.ed.indexing.EntitySearch;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.intellij.CubaResourceBundle;
import com.telsaria.studio.intellij.inspection.fix.CreateNamePatternQuickFix;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiIdentifier;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;

import java.util.Optional;

import org.jetbrains.annotations.NotNull;

public class NamePatternInspection extends AbstractEntityAnnotationInspection {

    @Override
    protected PsiElement getProblemPsiElement(@NotNull PsiClass psiClass) {
        PsiIdentifier nameIdentifier = psiClass.getNameIdentifier();
        // Without a name identifier, the whole class is highlighted.
        return nameIdentifier == null ? psiClass : nameIdentifier;
    }

    @Override
    protected boolean isApplyInspection(@NotNull Project project, @NotNull PsiClass entityClass) {
        // When EntitySearch reports a class that replaces this entity, the annotations are read
        // from that class; otherwise they are read from the entity class itself.
        PsiClass clazz = Optional.ofNullable(EntitySearch.getInstance(project).findReplacedClass(entityClass)).orElse(entityClass);
        // A class is flagged only when it lacks NamePattern and is either an @Entity or a
        // MetaClass that is not a MappedSuperclass. For example, a MetaClass without NamePattern
        // is flagged, a MetaClass that is also a MappedSuperclass is not, and a class with
        // NamePattern never is.
        return !MetadataUtil.hasAnnotation(clazz, "com.telsaria.chile.core.annotations.NamePattern") && (MetadataUtil.hasAnnotation(clazz, "javax.persistence.Entity") || (MetadataUtil.hasAnnotation(clazz, "com.telsaria.chile.core.annotations.MetaClass") && !MetadataUtil.hasAnnotation(clazz, "javax.persistence.MappedSuperclass")));
    }

    @Override
    protected LocalQuickFix[] getFixes(@NotNull PsiClass entityClass) {
        // A smart pointer lets the quick fix locate the class even after PSI changes between
        // reporting the problem and applying the fix.
        SmartPsiElementPointer smartPsiElement = SmartPointerManager.getInstance(entityClass.getProject()).createSmartPsiElementPointer(entityClass);

        CreateNamePatternQuickFix fix = new CreateNamePatternQuickFix(smartPsiElement);

        return new LocalQuickFix[]{fix};
    }

    @Override
    protected String getProblemDescriptorMessage() {
        return CubaResourceBundle.message("cuba.addNamePattern.missingNamePatternText");
    }
}
