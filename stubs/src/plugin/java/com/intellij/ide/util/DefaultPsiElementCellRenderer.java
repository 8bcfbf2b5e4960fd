// Stand-in for IntelliJ's com.intellij.ide.util.DefaultPsiElementCellRenderer (not in kotlin-compiler): a
// list cell of any PSI element: its name (or text) and its file's name as container.
package com.intellij.ide.util;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNamedElement;

public class DefaultPsiElementCellRenderer extends PsiElementListCellRenderer<PsiElement> {
    @Override
    public String getElementText(PsiElement element) {
        if (element instanceof PsiNamedElement && ((PsiNamedElement) element).getName() != null) {
            return ((PsiNamedElement) element).getName();
        }
        return element.getText();
    }

    @Override
    protected String getContainerText(PsiElement element, String name) {
        PsiFile file = element.getContainingFile();
        return file == null || file == element ? null : "(" + file.getName() + ")";
    }
}
