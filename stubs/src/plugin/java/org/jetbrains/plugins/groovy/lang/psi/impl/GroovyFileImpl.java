// Stand-in for the Groovy plug-in's org.jetbrains.plugins.groovy.lang.psi.impl.GroovyFileImpl (not
// in kotlin-compiler): a Groovy file on the core's PsiFileBase; its children come from its view
// provider's tree. A statement added next to another on its line is put on a line of its own.
package org.jetbrains.plugins.groovy.lang.psi.impl;

import com.intellij.extapi.psi.PsiFileBase;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.groovy.GroovyLanguage;
import org.jetbrains.plugins.groovy.lang.psi.GroovyFile;

public class GroovyFileImpl extends PsiFileBase implements GroovyFile {

    public GroovyFileImpl(@NotNull FileViewProvider viewProvider) {
        super(viewProvider, GroovyLanguage.INSTANCE);
    }

    @NotNull
    @Override
    public FileType getFileType() {
        return getViewProvider().getFileType();
    }

    @Override
    public PsiElement add(@NotNull PsiElement element) throws IncorrectOperationException {
        PsiElement added = super.add(element);
        GroovyPsiElementImpl.separateStatement(added);
        return added;
    }

    @Override
    public PsiElement addBefore(@NotNull PsiElement element, PsiElement anchor) throws IncorrectOperationException {
        PsiElement added = super.addBefore(element, anchor);
        GroovyPsiElementImpl.separateStatement(added);
        return added;
    }

    @Override
    public PsiElement addAfter(@NotNull PsiElement element, PsiElement anchor) throws IncorrectOperationException {
        PsiElement added = super.addAfter(element, anchor);
        GroovyPsiElementImpl.separateStatement(added);
        return added;
    }
}
