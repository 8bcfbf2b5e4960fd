// Stand-in for IntelliJ's com.intellij.codeInspection.RemoveRedundantTypeArgumentsUtil (Java plug-in, not in kotlin-compiler): turns explicit type arguments into the diamond by deleting them.
package com.intellij.codeInspection;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReferenceParameterList;
import com.intellij.psi.PsiTypeElement;

public class RemoveRedundantTypeArgumentsUtil {
    public static PsiElement replaceExplicitWithDiamond(PsiElement psiElement) {
        if (psiElement instanceof PsiReferenceParameterList) {
            for (PsiTypeElement typeElement : ((PsiReferenceParameterList) psiElement).getTypeParameterElements()) {
                typeElement.delete();
            }
        }
        return psiElement;
    }
}
