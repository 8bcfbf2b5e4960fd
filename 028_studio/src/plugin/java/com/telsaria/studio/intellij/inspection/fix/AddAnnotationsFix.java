/*
 * Quick fix that adds a subclass-chosen set of annotations to one Java declaration that can carry
 * modifiers. The constructor stores the target behind a smart pointer, and every later step
 * re-reads it through getContextNN. invoke builds each annotation from its text, adds it by fully
 * qualified name, copies over its attributes, then shortens class references. The editor-facing
 * invoke and isAvailable delegate to the element-based versions, and fixes sort by their display
 * text.
 */
package com.telsaria.studio.intellij.inspection.fix;

import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.inspection.fix.entity.AnnotationInfo;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInspection.LocalQuickFixOnPsiElement;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.Iconable;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementFactory;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiModifierList;
import com.intellij.psi.PsiModifierListOwner;
import com.intellij.psi.PsiNameValuePair;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.codeStyle.JavaCodeStyleManager;
import com.intellij.util.ArrayUtil;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Objects;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AddAnnotationsFix<Context extends PsiModifierListOwner>
        extends LocalQuickFixOnPsiElement
        implements IntentionAction, Iconable, Comparable<Object> {

    /**
     * Re-resolved on each use, so the target can still be found after the PSI tree is edited.
     */
    private final SmartPsiElementPointer<Context> contextPointer;

    public AddAnnotationsFix(@NotNull Context context) {
        super(context);

        contextPointer = SmartPointerManager.createPointer(context);
    }

    @Override
    public void invoke(@NotNull Project project,
                       @NotNull PsiFile file,
                       @Nullable PsiElement startElement,
                       @Nullable PsiElement endElement) {
        PsiElementFactory elementFactory = JavaPsiFacade.getElementFactory(project);
        // Throws NullPointerException if the declaration has no modifier list.
        PsiModifierList modifierList = Objects.requireNonNull(getContextNN().getModifierList());

        // addAnnotation puts each new annotation ahead of the existing ones. Walking the array in
        // reverse leaves them in generated order.
        // Lists.reverse for ArrayUtil.reverseArray, which kotlin-compiler's ArrayUtil lacks
        for (AnnotationInfo annInfo : Lists.reverse(Arrays.asList(generateAnnotationsInfo()))) {
            // Parsed from the annotation's text in the target's context only so its attribute
            // values can be read; this copy is never inserted.
            PsiAnnotation templateAnnotation = elementFactory.createAnnotationFromText(annInfo.toString(), getContextNN());
            // Added with the bare qualified name; the attributes are copied onto it just below.
            PsiAnnotation createdAnnotation = modifierList.addAnnotation(annInfo.getAnnotationFqn());

            for (PsiNameValuePair attribute : templateAnnotation.getParameterList().getAttributes()) {
                createdAnnotation.setDeclaredAttributeValue(attribute.getName(), attribute.getValue());
            }
        }

        // Turns the fully qualified names added above into short names, adding imports where
        // needed.
        JavaCodeStyleManager.getInstance(project)
                .shortenClassReferences(getContextNN());
    }

    @Override
    public void invoke(@NotNull Project project, Editor editor, PsiFile file) {
        // The editor form has no element range, so both elements are passed as null.
        invoke(project, file, null, null);
    }

    @Override
    public boolean startInWriteAction() {
        // The PSI edits in invoke must run inside a write action.
        return true;
    }

    @Override
    public boolean isAvailable(@NotNull Project project, Editor editor, PsiFile file) {
        return isAvailable();
    }

    @Override
    public Icon getIcon(int flags) {
        return CubaIcons.Cuba;
    }

    @Override
    public int compareTo(@NotNull Object o) {
        // Any object that is not an annotation fix compares as -1, so this fix sorts before it.
        if (!(o instanceof AddAnnotationsFix)) {
            return -1;
        }

        AddAnnotationsFix otherFix = (AddAnnotationsFix) o;
        // Two annotation fixes are ordered by their display text.
        return Comparing.compare(getText(), otherFix.getText());
    }

    /**
     * Having a context PSI owner generates an array of annotations information to be annotated.
     */
    protected abstract AnnotationInfo[] generateAnnotationsInfo();

    @NotNull
    protected Context getContextNN() {
        // Throws NullPointerException once the pointer no longer resolves, for example after the
        // declaration is deleted.
        return Objects.requireNonNull(contextPointer.getElement());
    }
}
