// Stand-in for IntelliJ's com.intellij.codeInspection.LocalQuickFixOnPsiElement (not in kotlin-compiler): a fix bound to the element(s) it was made for; applyFix hands them to the code's invoke.
package com.intellij.codeInspection;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class LocalQuickFixOnPsiElement implements LocalQuickFix {
    protected final SmartPsiElementPointer<PsiElement> myStartElement;
    protected final SmartPsiElementPointer<PsiElement> myEndElement;

    protected LocalQuickFixOnPsiElement(@NotNull PsiElement element) {
        this(element, element);
    }

    public LocalQuickFixOnPsiElement(@NotNull PsiElement startElement, @NotNull PsiElement endElement) {
        SmartPointerManager manager = SmartPointerManager.getInstance(startElement.getProject());
        myStartElement = manager.createSmartPsiElementPointer(startElement);
        myEndElement = startElement == endElement ? myStartElement : manager.createSmartPsiElementPointer(endElement);
    }

    @Nullable
    public PsiElement getStartElement() {
        return myStartElement.getElement();
    }

    @Nullable
    public PsiElement getEndElement() {
        return myEndElement.getElement();
    }

    @NotNull
    @Override
    public String getName() {
        return getText();
    }

    @NotNull
    public abstract String getText();

    public boolean isAvailable(@NotNull Project project, @NotNull PsiFile file,
                               @NotNull PsiElement startElement, @NotNull PsiElement endElement) {
        return true;
    }

    /** Both elements still exist and are valid. */
    public boolean isAvailable() {
        PsiElement startElement = getStartElement();
        PsiElement endElement = getEndElement();
        return startElement != null && endElement != null && startElement.isValid() && endElement.isValid();
    }

    public abstract void invoke(@NotNull Project project, @NotNull PsiFile file,
                                @NotNull PsiElement startElement, @NotNull PsiElement endElement);

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
        PsiElement startElement = getStartElement();
        PsiElement endElement = getEndElement();
        if (startElement == null || endElement == null) {
            return;
        }
        PsiFile file = startElement.getContainingFile();
        if (file != null && isAvailable(project, file, startElement, endElement)) {
            invoke(project, file, startElement, endElement);
        }
    }
}
