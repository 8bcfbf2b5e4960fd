// Stand-in for IntelliJ's com.intellij.patterns.PsiMethodPattern (Java patterns, not in kotlin-compiler): matches methods of the core's Java PSI, e.g. the methods a class defines.
package com.intellij.patterns;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiMethod;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NonNls;

public class PsiMethodPattern extends PsiElementPattern<PsiMethod, PsiMethodPattern> {
    public PsiMethodPattern() {
        super(PsiMethod.class);
    }

    /** The method's containing class has the given qualified name. */
    public PsiMethodPattern definedInClass(@NonNls String qname) {
        return with(new PatternCondition<PsiMethod>("definedInClass") {
            @Override
            public boolean accepts(PsiMethod method, ProcessingContext context) {
                PsiClass containingClass = method.getContainingClass();
                return containingClass != null && qname.equals(containingClass.getQualifiedName());
            }
        });
    }
}
