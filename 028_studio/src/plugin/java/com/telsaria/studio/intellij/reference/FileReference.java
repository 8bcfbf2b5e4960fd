/*
 * A reference from an element's text to a fixed PsiFile supplied at construction; resolving
 * returns that file unchanged, and no completion variants are offered.
 */
package com.telsaria.studio.intellij.reference;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.ElementManipulators;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReferenceBase;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FileReference extends PsiReferenceBase<PsiElement> {

    private PsiFile psiFile;

    /**
     * The range covers the element's value text as given by its manipulator, such as the text
     * between an attribute's quotes.
     */
    public FileReference(PsiFile psiFile, PsiElement element) {
        super(element, ElementManipulators.getValueTextRange(element));
        this.psiFile = psiFile;
    }

    public FileReference(PsiFile psiFile, PsiElement element, TextRange textRange) {
        super(element, textRange);
        this.psiFile = psiFile;
    }

    @Nullable
    @Override
    public PsiElement resolve() {
        return psiFile;
    }

    @Override
    public boolean isReferenceTo(PsiElement element) {
        // Only a file can match; the base check then compares it with the resolved file.
        return element instanceof PsiFile && super.isReferenceTo(element);
    }

    @NotNull
    @Override
    public Object[] getVariants() {
        return new Object[0];
    }
}
