// Stand-in for IntelliJ's com.siyeh.ig.psiutils.TypeUtils (the Java inspections' PSI utilities, not in
// kotlin-compiler): the types the code asks for by name.
package com.siyeh.ig.psiutils;

import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiType;

public class TypeUtils {
    /** java.lang.String, resolved in the scope of the context element. */
    public static PsiClassType getStringType(PsiElement context) {
        return PsiType.getJavaLangString(context.getManager(), context.getResolveScope());
    }
}
