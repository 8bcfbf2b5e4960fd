/*
 * Quick fix that turns an entity field into a one-to-one composition by adding annotations to it.
 * The base class AddJpaAnnotationsFix applies the array built by generateAnnotationsInfo, and
 * getText and getFamilyName supply the labels shown for the fix.
 */
package com.telsaria.studio.intellij.inspection.fix.entity;

import com.telsaria.studio.intellij.CubaResourceBundle;
import com.telsaria.studio.intellij.inspection.fix.AddJpaAnnotationsFix;
import com.intellij.psi.PsiField;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class MakeFieldOneToOneComposition extends AddJpaAnnotationsFix<PsiField> {

    public MakeFieldOneToOneComposition(@NotNull PsiField context) {
        super(context);
    }

    @Override
    protected AnnotationInfo[] generateAnnotationsInfo() {
        // Four annotations are produced: a composition marker, a cascading delete policy, a lazily
        // fetched one-to-one mapping, and a join column named after the field plus _ID, so a field
        // named address yields the column address_ID.
        return new AnnotationInfo[] {
                new AnnotationInfo("com.telsaria.chile.core.annotations.Composition"),
                new AnnotationInfo("com.telsaria.cuba.core.entity.annotation.OnDelete",
                        new AnnotationInfo.ClassValueAttribute("com.telsaria.cuba.core.global.DeletePolicy.CASCADE")),
                new AnnotationInfo("javax.persistence.OneToOne",
                        new AnnotationInfo.ClassValueAttribute("fetch", "javax.persistence.FetchType.LAZY")),
                new AnnotationInfo("javax.persistence.JoinColumn",
                        new AnnotationInfo.StringValueAttribute("name", getContextNN().getName() + "_ID"))
        };
    }

    @NotNull
    @Override
    public String getText() {
        return CubaResourceBundle.message("cuba.fixes.addJpaAnnotation.makeFieldOneToOneComposition", getContextNN().getName());
    }

    @Nls(capitalization = Nls.Capitalization.Sentence)
    @NotNull
    @Override
    public String getFamilyName() {
        return CubaResourceBundle.message("cuba.fixes.addJpaAnnotation.familyName");
    }
}
